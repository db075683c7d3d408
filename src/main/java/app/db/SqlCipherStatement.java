/*
 * Wraps a SQLCipher SQLiteStatement behind greenDAO's DatabaseStatement interface, passing each
 * bind, execute and query call straight to the delegate. Instances come from
 * SqlCipherDatabase.compileStatement and hold no state beyond that statement.
 */
package app.db;

import net.zetetic.database.sqlcipher.SQLiteStatement;

import org.greenrobot.greendao.database.DatabaseStatement;

public class SqlCipherStatement implements DatabaseStatement 
{
    private final SQLiteStatement statement;

    public SqlCipherStatement(SQLiteStatement delegate) 
    {
        this.statement = delegate;
    }

    @Override
    public void bindString(int index, String value) 
    {
        // Bind indexes are 1-based, as in SQLite. A bound value stays in place across executions
        // until clearBindings runs.
        this.statement.bindString(index, value);
    }

    @Override
    public void close() 
    {
        this.statement.close();
    }

    @Override
    public void bindDouble(int index, double value)
    {
        this.statement.bindDouble(index, value);
    }

    @Override
    public void execute() 
    {
        this.statement.execute();
    }

    @Override
    public void bindLong(int index, long value) 
    {
        this.statement.bindLong(index, value);
    }

    @Override
    public long executeInsert() 
    {
        // Returns the row ID of the inserted row, or -1 if the insert failed.
        return this.statement.executeInsert();
    }

    @Override
    public long simpleQueryForLong()
    {
        // Reads the first column of the first result row. A query that returns no rows throws
        // SQLiteDoneException.
        return this.statement.simpleQueryForLong();
    }

    @Override
    public void bindNull(int index)
    {
        this.statement.bindNull(index);
    }

    @Override
    public void bindBlob(int index, byte[] value)
    {
        this.statement.bindBlob(index, value);
    }

    @Override
    public void clearBindings() 
    {
        this.statement.clearBindings();
    }

    @Override
    public Object getRawStatement() 
    {
        return this.statement;
    }
}
