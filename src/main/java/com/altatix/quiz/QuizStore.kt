package com.altatix.quiz

import com.altatix.client.Json
import com.altatix.client.response.block.QuizOption
import com.altatix.sqlite.SqliteDatabase
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.greaterEq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

/**
 * Persistent store of quizzes, the questions they held, and the answers given to them.
 */
class QuizStore(private val db: SqliteDatabase) : AutoCloseable {

    /**
     * Writes the quiz row and then one question row per question, all inside a single db.write
     * call. List and object fields are stored as JSON text through Json.write, and quizOf and
     * questionOf parse them back with Json.mapper.
     */
    fun save(quiz: StoredQuiz) {
        db.write {
            QuizzesTable.insert {
                it[id] = quiz.id
                it[workspace] = quiz.workspace
                it[path] = quiz.path
                it[folder] = quiz.folder
                it[seed] = quiz.seed
                // Both length and total get the question count. finish leaves both untouched, and
                // quizOf reads only total back.
                it[length] = quiz.questions.size
                it[total] = quiz.questions.size
                it[startedAt] = quiz.startedAt
                it[finishedAt] = quiz.finishedAt
                it[topics] = Json.write(quiz.topics)
                it[tracks] = Json.write(quiz.tracks)
            }
            // The position is the zero-based index in quiz.questions. quiz() orders by this
            // column, so a saved list of three questions comes back in slots 0, 1 and 2 in the
            // same order.
            quiz.questions.forEachIndexed { position, q ->
                QuestionsTable.insert {
                    it[quizId] = quiz.id
                    it[QuestionsTable.position] = position
                    it[id] = q.id
                    // The quiz's workspace is copied onto every question row, so askedKeys can
                    // filter questions by workspace without reading the quizzes table again.
                    it[workspace] = quiz.workspace
                    it[factKey] = q.factKey
                    it[kind] = q.kind
                    it[form] = q.form
                    it[subject] = q.subject
                    it[chapter] = q.chapter
                    it[prompt] = q.prompt
                    // The options go into the column named choices, and questionOf reads that
                    // column back as an array of QuizOption.
                    it[choices] = Json.write(q.options)
                    it[key] = Json.write(q.key)
                    it[evidence] = Json.write(q.evidence)
                    it[explanation] = q.explanation
                    it[file] = q.file
                    it[startLine] = q.startLine
                    it[endLine] = q.endLine
                    it[again] = q.again
                    it[track] = q.track
                    it[author] = q.author
                    it[extra] = Json.write(q.extra)
                }
            }
        }
    }

    /**
     * Returns null when no quiz row has this id. Otherwise a second query loads the quiz's
     * questions sorted by their stored position, and they are attached to the quiz.
     */
    fun quiz(id: String): StoredQuiz? = db.read {
        val row = QuizzesTable.selectAll().where { QuizzesTable.id eq id }.firstOrNull() ?: return@read null
        val questions = QuestionsTable.selectAll().where { QuestionsTable.quizId eq id }
            .orderBy(QuestionsTable.position).map(::questionOf)
        quizOf(row, questions)
    }

    /**
     * Quizzes are listed by ascending startedAt, each with an empty question list. A caller that
     * needs the questions has to call quiz(id) for each one.
     */
    fun quizzes(workspace: String): List<StoredQuiz> = db.read {
        QuizzesTable.selectAll().where { QuizzesTable.workspace eq workspace }
            .orderBy(QuizzesTable.startedAt)
            .map { quizOf(it, emptyList()) }
    }

    /**
     * Returns the number of rows the update touched, which is 0 when no quiz has this id. The
     * update does not check whether the quiz was already finished, so a second call overwrites the
     * earlier results.
     */
    fun finish(id: String, at: Long, duration: Long, rightCount: Int, scored: Int, ranked: String): Int = db.write {
        QuizzesTable.update({ QuizzesTable.id eq id }) {
            it[finishedAt] = at
            it[durationMs] = duration
            it[right] = rightCount
            it[score] = scored
            it[rank] = ranked
        }
    }

    /**
     * Record one answer. Returns false — and writes nothing — when a row for the same (quiz, question)
     * already exists.
     */
    fun answer(workspace: String, a: StoredAnswer): Boolean = db.write {
        // Duplicates are found by querying for an existing (quiz, question) row before the insert.
        // The insert only runs when that query finds nothing.
        val alreadyAnswered = AnswersTable.selectAll()
            .where { (AnswersTable.quizId eq a.quizId) and (AnswersTable.questionId eq a.questionId) }
            .any()
        if (alreadyAnswered) return@write false
        AnswersTable.insert {
            it[quizId] = a.quizId
            it[questionId] = a.questionId
            // The workspace comes from the parameter, not from the answer object.
            // answers(workspace) filters on exactly this value.
            it[AnswersTable.workspace] = workspace
            it[subject] = a.subject
            it[kind] = a.kind
            it[factKey] = a.factKey
            it[given] = Json.write(a.given)
            it[correct] = a.correct
            it[answeredAt] = a.answeredAt
            it[timeMs] = a.timeMs
            it[hash] = a.hash
        }
        true
    }

    /**
     * No ordering is applied here. missedKeys finds the latest answer itself by taking the maximum
     * answeredAt.
     */
    fun answers(workspace: String): List<StoredAnswer> = db.read {
        AnswersTable.selectAll().where { AnswersTable.workspace eq workspace }.map(::answerOf)
    }

    fun answersOf(quizId: String): List<StoredAnswer> = db.read {
        AnswersTable.selectAll().where { AnswersTable.quizId eq quizId }.map(::answerOf)
    }

    /**
     * Fact keys of questions from the workspace's quizzes started at or after [since], plus from the
     * most recent [lastQuizzes] quizzes with the same path and folder flag.
     */
    fun askedKeys(workspace: String, path: String, folder: Boolean, since: Long, lastQuizzes: Int): Set<String> = db.read {
        // Every quiz in the workspace that started at or after since counts here, whatever its
        // path.
        val recent = QuizzesTable.selectAll()
            .where { (QuizzesTable.workspace eq workspace) and (QuizzesTable.startedAt greaterEq since) }
            .map { it[QuizzesTable.id] }
        // The newest lastQuizzes quizzes with the same path and folder flag, sorted by descending
        // startedAt. For example, with lastQuizzes = 3 and five matching quizzes, only the three
        // most recent are kept.
        val sameScope = QuizzesTable.selectAll()
            .where {
                (QuizzesTable.workspace eq workspace) and
                    (QuizzesTable.path eq path) and
                    (QuizzesTable.folder eq folder)
            }
            .orderBy(QuizzesTable.startedAt, SortOrder.DESC)
            .limit(lastQuizzes)
            .map { it[QuizzesTable.id] }
        // A quiz that matches both queries appears once in the merged id list.
        val ids = (recent + sameScope).distinct()
        // With no matching quiz ids, this returns an empty set before running an inList query with
        // an empty list.
        if (ids.isEmpty()) return@read emptySet()
        // The fact keys are gathered into a HashSet, so a key asked in several quizzes appears
        // once. Empty keys are not filtered out here, unlike in missedKeys.
        QuestionsTable.selectAll()
            .where { (QuestionsTable.workspace eq workspace) and (QuestionsTable.quizId inList ids) }
            .mapTo(HashSet()) { it[QuestionsTable.factKey] }
    }

    /**
     * Non-empty fact keys whose most recent recorded answer was incorrect.
     */
    fun missedKeys(workspace: String): Set<String> =
        answers(workspace).groupBy { it.factKey }
            .filter { (key, list) -> key.isNotEmpty() && !list.maxBy { it.answeredAt }.correct }
            .keys

    /**
     * Rebuilds a StoredQuiz from a quiz row, using the questions the caller passes in (empty for
     * quizzes()). The constructor arguments are positional, so their order must match StoredQuiz's
     * parameter order.
     */
    private fun quizOf(row: ResultRow, questions: List<Question>): StoredQuiz {
        val id = row[QuizzesTable.id]
        val workspace = row[QuizzesTable.workspace]
        val path = row[QuizzesTable.path]
        val folder = row[QuizzesTable.folder]
        val seed = row[QuizzesTable.seed]
        val startedAt = row[QuizzesTable.startedAt]
        val finishedAt = row[QuizzesTable.finishedAt]
        val right = row[QuizzesTable.right]
        val score = row[QuizzesTable.score]
        val rank = row[QuizzesTable.rank]
        val durationMs = row[QuizzesTable.durationMs]
        val total = row[QuizzesTable.total]
        // Topics and tracks were written as JSON string arrays by save and are parsed back into
        // lists here.
        val topics = Json.mapper.readValue(row[QuizzesTable.topics], Array<String>::class.java).toList()
        val tracks = Json.mapper.readValue(row[QuizzesTable.tracks], Array<String>::class.java).toList()
        return StoredQuiz(
            id, workspace, path, folder, seed, startedAt, finishedAt, questions,
            right, score, rank, durationMs, total, topics, tracks,
        )
    }

    /**
     * Rebuilds a Question from one question row. The arguments are positional up to again and
     * named after it. The quiz id, position and workspace columns are read only by queries and are
     * not carried into the Question.
     */
    private fun questionOf(row: ResultRow): Question {
        val id = row[QuestionsTable.id]
        val kind = row[QuestionsTable.kind]
        val subject = row[QuestionsTable.subject]
        val chapter = row[QuestionsTable.chapter]
        val prompt = row[QuestionsTable.prompt]
        val options = Json.mapper.readValue(row[QuestionsTable.choices], Array<QuizOption>::class.java).toList()
        val key = Json.mapper.readValue(row[QuestionsTable.key], Array<String>::class.java).toList()
        // Evidence and QuestionExtra are parsed from JSON objects, while the options and key are
        // parsed from JSON arrays.
        val evidence = Json.mapper.readValue(row[QuestionsTable.evidence], Evidence::class.java)
        val explanation = row[QuestionsTable.explanation]
        val file = row[QuestionsTable.file]
        val startLine = row[QuestionsTable.startLine]
        val endLine = row[QuestionsTable.endLine]
        val factKey = row[QuestionsTable.factKey]
        val form = row[QuestionsTable.form]
        val again = row[QuestionsTable.again]
        val track = row[QuestionsTable.track]
        val author = row[QuestionsTable.author]
        val extra = Json.mapper.readValue(row[QuestionsTable.extra], QuestionExtra::class.java)
        return Question(
            id, kind, subject, chapter, prompt, options, key, evidence, explanation,
            file, startLine, endLine, factKey, form, again, track = track, author = author, extra = extra,
        )
    }

    /**
     * Uses named arguments, so the column order does not matter here. The workspace column is not
     * read back into the StoredAnswer.
     */
    private fun answerOf(row: ResultRow): StoredAnswer =
        StoredAnswer(
            quizId = row[AnswersTable.quizId],
            questionId = row[AnswersTable.questionId],
            subject = row[AnswersTable.subject],
            kind = row[AnswersTable.kind],
            correct = row[AnswersTable.correct],
            answeredAt = row[AnswersTable.answeredAt],
            hash = row[AnswersTable.hash],
            factKey = row[AnswersTable.factKey],
            given = Json.mapper.readValue(row[AnswersTable.given], Array<String>::class.java).toList(),
            timeMs = row[AnswersTable.timeMs],
        )

    /**
     * Closing the store closes the SqliteDatabase it was given, so no later call on this store can
     * use it.
     */
    override fun close() = db.close()
}
