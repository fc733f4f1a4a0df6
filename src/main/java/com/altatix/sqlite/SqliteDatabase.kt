package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.statements.StatementType
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/** A SQLite file opened through Exposed, with its tables made to [Schema]. */
class SqliteDatabase private constructor(private val db: Database) : AutoCloseable {

    /** The tables at [version]; a stored version that differs drops and recreates them when [recreate]. */
    class Schema(val version: Int, val tables: List<Table>, val recreate: Boolean)

    /** Runs [block] in a transaction and returns its value. */
    fun <T> read(block: JdbcTransaction.() -> T): T = transaction(db) { block() }

    /** Runs [block] in a transaction that commits, and returns its value. */
    fun <T> write(block: JdbcTransaction.() -> T): T = transaction(db) { block() }

    override fun close() {
        TransactionManager.closeAndUnregister(db)
    }

    companion object {
        fun open(path: Path, schema: Schema): SqliteDatabase {
            // The folder must exist before the driver can create the file in it.
            path.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            val db = Database.connect("jdbc:sqlite:${path.toAbsolutePath()}", driver = "org.sqlite.JDBC")
            val tables = schema.tables.toTypedArray()
            transaction(db) {
                // A new file reads 0.
                val stored = exec("PRAGMA user_version") { rs -> if (rs.next()) rs.getInt(1) else 0 } ?: 0
                // With stored 2 and version 3, recreate drops the tables and create builds them
                // anew. Without recreate, create only adds the tables not yet there.
                if (stored != schema.version && schema.recreate) SchemaUtils.drop(*tables)
                SchemaUtils.create(*tables)
                // The version is written on every open, so the next open compares against this
                // one.
                exec("PRAGMA user_version = ${schema.version}", explicitStatementType = StatementType.UPDATE)
            }
            return SqliteDatabase(db)
        }
    }
}
