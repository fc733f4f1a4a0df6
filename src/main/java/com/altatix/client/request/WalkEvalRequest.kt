/*
 * A request carrying a symbol id and its inputs, each a name paired with a value as text.
 */
package com.altatix.client.request

import com.altatix.client.response.NamedValue

data class WalkEvalRequest(val symbolId: String, val inputs: List<NamedValue>)
