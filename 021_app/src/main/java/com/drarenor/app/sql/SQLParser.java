package com.drarenor.app.sql;

public class SQLParser {

    /**
     * INSERT SQL Parser
     * 1. GET Table Name
     * example: Query is: INSERT INTO STUDENTS1( STUD_ID,EMAIL,NAME,DOB,AGE )VALUES( ?,?,?,?,? )
     */
    public static final String INSERT_SQL_PREFIX = "insert into ";
    public static final String INSERT_SQL_POSTFIX = "(";
    public static final int INSERT_SQL_PREFIX_INDEX= INSERT_SQL_PREFIX.length();

    /**
     * UPDATE SQL Parser
     * 1. GET Table Name
     * example: Query is: UPDATE STUDENTS2 SET STUD_ID = ?, EMAIL = ? WHERE 1=1 AND ID = ?
     */
    public static final String UPDATE_SQL_PREFIX = "update ";
    public static final String UPDATE_SQL_POSTFIX = "set ";
    public static final int UPDATE_SQL_PREFIX_INDEX= UPDATE_SQL_PREFIX.length();

    /**
     * DELETE SQL Parser
     * 1. GET Table Name
     * example: Query is: DELETE FROM STUDENTS3 WHERE 1=1
     */
    public static final String DELETE_SQL_PREFIX = "delete from ";
    public static final String DELETE_SQL_POSTFIX = "where ";
    public static final int DELETE_SQL_PREFIX_INDEX = DELETE_SQL_PREFIX.length();

    /**
     * SELECT SQL Parser
     * 1. GET Table Name
     * example: Query is: SELECT STUD_ID, EMAIL FROM STUDENTS4 WHERE 1=1
     */
    public static final String SELECT_SQL_PREFIX1 = "select ";
    public static final String SELECT_SQL_PREFIX2 = "from ";
    public static final String SELECT_SQL_POSTFIX = "where ";
    public static final int SELECT_SQL_PREFIX_INDEX = SELECT_SQL_PREFIX2.length();


    /**
     * get table name from sql statement
     */
    public static String fetchTableName(String sql) throws Exception {
        String result = "";
        // Matching is done on a lower-cased copy, but the substring is cut from the original so
        // the table name keeps its case; the indexes line up because both strings have the same
        // length for these ASCII keywords.
        String targetSql = sql.toLowerCase();

        // Order matters: the first keyword found wins, so a select nested inside an insert is read
        // as an insert.
        if(targetSql.indexOf(SQLParser.INSERT_SQL_PREFIX) > -1){
            int leftIndex = targetSql.indexOf(SQLParser.INSERT_SQL_PREFIX) + SQLParser.INSERT_SQL_PREFIX_INDEX;
            // The first "(" after the keyword ends the name, so "insert into T(" yields "T" (a driver's
            // message may begin with one, e.g. MariaDB's "(conn=12) ...").
            int rightIndex = targetSql.indexOf(SQLParser.INSERT_SQL_POSTFIX, leftIndex);
            result = sql.substring(leftIndex, rightIndex);
        }else if(targetSql.indexOf(SQLParser.UPDATE_SQL_PREFIX) > -1){
            int leftIndex = targetSql.indexOf(SQLParser.UPDATE_SQL_PREFIX) + SQLParser.UPDATE_SQL_PREFIX_INDEX;
            // With no "set " after the table, indexOf gives -1 and substring throws.
            int rightIndex = targetSql.indexOf(SQLParser.UPDATE_SQL_POSTFIX);
            result = sql.substring(leftIndex, rightIndex);
        }else if(targetSql.indexOf(SQLParser.DELETE_SQL_PREFIX) > -1){
            int leftIndex = targetSql.indexOf(SQLParser.DELETE_SQL_PREFIX) + SQLParser.DELETE_SQL_PREFIX_INDEX;
            int rightIndex = targetSql.indexOf(SQLParser.DELETE_SQL_POSTFIX);
            // A delete with no "where " throws here, since rightIndex is -1.
            result = sql.substring(leftIndex, rightIndex);
        }else if(targetSql.indexOf(SQLParser.SELECT_SQL_PREFIX1) > -1){
            // The start comes from "from ", not "select ", so for "SELECT A FROM T4 WHERE 1=1" the
            // name is "T4".
            int leftIndex = targetSql.indexOf(SQLParser.SELECT_SQL_PREFIX2) + SQLParser.SELECT_SQL_PREFIX_INDEX;
            int rightIndex = targetSql.indexOf(SQLParser.SELECT_SQL_POSTFIX);
            // The first "where " anywhere is used; if a select has none, substring throws.
            result = sql.substring(leftIndex, rightIndex);
        }

        // When no keyword matches, the result stays empty and this returns "".
        result = result.replace("\n", "").replace("\t", "").trim();
        return result;
    }

    /**
     * Prints the table name parsed from each sample statement: STUDENTS1, STUDENTS2, STUDENTS3,
     * STUDENTS4.
     */
    public static void main(String[] args) throws Exception {
        String insertSQL =  getInsertSQL();
        System.out.println("insert sql table name:" + SQLParser.fetchTableName(insertSQL));

        String updateSQL =  getUpdateSQL();
        System.out.println("updateSQL sql table name:" + SQLParser.fetchTableName(updateSQL));

        String deleteSQL =  getDeleteSQL();
        System.out.println("deleteSQL sql table name:" + SQLParser.fetchTableName(deleteSQL));

        String selectSQL =  getSelectSQL();
        System.out.println("selectSQL sql table name:" + SQLParser.fetchTableName(selectSQL));
    }

    /**
     * test data for insert statement
     */
    public static String getInsertSQL(){
        // The leading "Query is: " shows that the keyword may appear anywhere in the text, not
        // only at its start.
        String sql = "Query is: INSERT INTO STUDENTS1( STUD_ID,EMAIL,NAME,DOB,AGE )VALUES( ?,?,?,?,? )";
        return sql;
    }

    /**
     * test data for update statement
     */
    public static String getUpdateSQL(){
        String sql = "Query is: UPDATE STUDENTS2 SET STUD_ID = ?, EMAIL = ? WHERE 1=1 AND ID = ?";
        return sql;
    }

    /**
     * test data for delete statement
     */
    public static String getDeleteSQL(){
        String sql = "Query is: DELETE FROM STUDENTS3 WHERE 1=1";
        return sql;
    }

    /**
     * test data for select statement
     */
    public static String getSelectSQL(){
        //还有很多类型的SQL查询形式，这里只是为实现某个具体需求写的解析
        String sql = "Query is: SELECT STUD_ID, EMAIL FROM STUDENTS4 WHERE 1=1";
        return sql;
    }
}
