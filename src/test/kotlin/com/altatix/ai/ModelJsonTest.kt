/*
 * Checks that ModelJson.objectIn pulls the JSON object out of a reply despite braces in the prose
 * and inside strings. It also checks that objectIn gives null when there is no object or the
 * object never closes.
 */
package com.altatix.ai

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ModelJsonTest {
    @Test
    fun `the object is taken out of fences and prose`() {
        val reply = "Here {is} my answer:\n```json\n{\"questions\": [{\"prompt\": \"why } here?\"}]}\n```\nDone."
        assertEquals("{\"questions\": [{\"prompt\": \"why } here?\"}]}", ModelJson.objectIn(reply))
    }

    @Test
    fun `no object gives null`() {
        assertNull(ModelJson.objectIn("No JSON here."))
        assertNull(ModelJson.objectIn("{\"questions\": [{\"kind\": \"spot_bug\"}"))
    }
}
