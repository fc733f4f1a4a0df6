package com.altatix.quiz

import com.altatix.client.response.quiz.QuizResponse
import com.altatix.codemap.CodeMapManager
import com.altatix.workspace.WorkspaceException
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

class DefaultQuizManager(
    private val codemap: CodeMapManager,
    private val store: QuizStore,
    private val clock: () -> Long
) : QuizManager, AutoCloseable {

  override suspend fun start(
      path: String,
      folder: Boolean,
      length: Int,
      seed: Long?,
      topics: List<String>,
      tracks: List<String>
  ): QuizResponse {
    val root = root()
    // Slashes are trimmed from both ends, so "/src/" and "src" name the same scope.
    val at = path.trim('/')
    // Out-of-range lengths are clamped rather than rejected, so 0 becomes 3 and 500 becomes 100.
    val count = length.coerceIn(3, 100)
    val chosenTracks = QuizTracks.of(tracks)

    // Anything other than the code track alone is built by make().
    if (chosenTracks != listOf("code")) {
      val chosen = seed ?: Random.nextLong()
      val (stored, missing) =
          make(root, at, folder, count, chosenTracks, topics, chosen, false)
      val responses = stored.questions.map { response(it) }
      val fresh = stored.questions.count { !it.again }
      return QuizResponse(stored.id, at, folder, responses, missing, fresh, tracks = stored.tracks)
    }

    val map = codemap.current()
    val chosen = seed ?: Random.nextLong()
    val now = clock()
    // Requested topic ids not found in this scope are dropped, and no match means no focus.
    val focusOn = if (topics.isEmpty()) emptyList() else codemap.topics(at, folder).filter { it.topic.id in topics }
    val focus = focusOn.takeIf { it.isNotEmpty() }?.let { focusOf(it) }

    // Keys asked within the last 14 days, and keys answered wrong before.
    val (asked, missed) =
        runInterruptible(Dispatchers.IO) {
          // 1209600000 ms is 14 × 86,400,000, so only keys asked since now minus 14 days count as
          // asked.
          store.askedKeys(root, at, folder, now - 1209600000L, 3) to store.missedKeys(root)
        }
    val plan =
        withContext(Dispatchers.IO) {
          buildQuiz(map, chosen, at, folder, count, asked, missed, focus)
        }
    // Throwing here comes before save, so an empty quiz is never stored.
    if (plan.questions.isEmpty()) {
      throw WorkspaceException(
          409,
          "Nothing to ask about ${at.ifEmpty { "this folder" }} yet: a quiz needs code the index has read, with calls between files.")
    }

    val stored =
        StoredQuiz(
            UUID.randomUUID().toString(),
            root,
            at,
            folder,
            chosen,
            now,
            null,
            plan.questions,
            topicIds = focusOn.map { it.topic.id })
    runInterruptible(Dispatchers.IO) { store.save(stored) }

    val shortBy = plan.fresh + plan.returned < count
    val focusNote =
        when {
          focus == null || plan.focused >= plan.questions.size -> null
          plan.focused == 0 ->
              "Nothing to ask about ${focusOn.joinToString(", ") { it.topic.id }} here: these are about the rest of ${scopeName(at)}."
          else ->
              "${plan.focused} of ${plan.questions.size} are about ${focusOn.joinToString(", ") { it.topic.id }}; the rest are about other code in ${scopeName(at)}."
        }
    val shortNote =
        when {
          // This is checked before the fresh count, so a quiz short of questions gets only this
          // note.
          plan.questions.size < count -> "Only ${plan.questions.size} questions could be made here."
          !shortBy -> null
          plan.fresh == 0 -> "Nothing new to ask here: these were asked before."
          else -> "${plan.fresh} new here; the rest were asked before."
        }
    val missing = listOfNotNull(focusNote, shortNote).joinToString(" ").ifEmpty { null }
    // The parent folder is offered only when the quiz came up short, e.g. "src/app/Main.kt" gives
    // "src/app" and a top-level "Main.kt" gives "".
    val nearest = if (shortBy && at.isNotEmpty()) at.substringBeforeLast('/', "") else null
    val responses = plan.questions.map { response(it) }
    return QuizResponse(stored.id, at, folder, responses, missing, plan.fresh, nearest)
  }
}
