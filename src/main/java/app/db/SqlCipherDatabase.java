/*
 * Adapts a SQLCipher SQLiteDatabase to greenDAO's Database interface so that greenDAO runs against
 * the encrypted database. Each method forwards straight to the wrapped instance and adds no state
 * or checks. Compiled statements are wrapped in SqlCipherStatement so they match greenDAO's
 * DatabaseStatement, while getRawDatabase returns the SQLCipher object itself.
 */
package app.db;

import android.database.Cursor;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

public class SqlCipherDatabase implements Database
{
    private final SQLiteDatabase database;
    
    public SqlCipherDatabase(SQLiteDatabase delegate)
    {
        this.database = delegate;
    }
    
    @Override
    public void beginTransaction()
    {
        this.database.beginTransaction();
    }

    @Override
    public void execSQL(String sql)
    {
        this.database.execSQL(sql);
    }

    @Override
    public DatabaseStatement compileStatement(String sql)
    {
        // Each call compiles a new statement. The caller owns the returned wrapper and releases it
        // through its close method.
        return new SqlCipherStatement(this.database.compileStatement(sql));
    }

    @Override
    public void endTransaction()
    {
        // Callers follow the usual order: beginTransaction, then setTransactionSuccessful, then
        // endTransaction. endTransaction commits only if the transaction was marked successful and
        // rolls it back otherwise.
        this.database.endTransaction();
    }

    @Override
    public void setTransactionSuccessful()
    {
        this.database.setTransactionSuccessful();
    }

    @Override
    public Object getRawDatabase()
    {
        return this.database;
    }

    @Override
    public Cursor rawQuery(String sql, String[] args)
    {
        return this.database.rawQuery(sql, args);
    }

    @Override
    public boolean isDbLockedByCurrentThread()
    {
        return this.database.isDbLockedByCurrentThread();
    }

    @Override
    public boolean inTransaction()
    {
        return this.database.inTransaction();
    }

    @Override
    public void execSQL(String sql, Object[] bindArgs)
    {
        this.database.execSQL(sql, bindArgs);
    }

    @Override
    public boolean isOpen()
    {
        return this.database.isOpen();
    }

    @Override
    public void close()
    {
        this.database.close();
    }
}
