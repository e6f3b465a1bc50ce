/*
 * Checks the exact SQL text and bound parameters that a DWMySQLDialect builds from
 * DWPagableQueryInfo queries, through parse for the paged select and parseCount for its count. The
 * dialect overrides getSQLFilter with a filter whose three doFilter methods do nothing, so no
 * condition beyond the query's own reaches the SQL. Before the tests, an application.properties is
 * written under a temporary folder, user.dir is pointed there, and a ConfigPool over local readers
 * is installed as the shared instance. The cases are a self join, a grouped paged query, and a
 * count built on a given statement.
 */
package com.drarenor.app.dao.dialect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drarenor.app.common.config.ConfigPool;
import com.drarenor.app.common.config.local.DWI18nPropertiesLocalReader;
import com.drarenor.app.common.config.local.LocalReader;
import com.drarenor.app.dao.DWOnColumn;
import com.drarenor.app.dao.DWPagableQueryInfo;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWQueryJoinRelation;
import com.drarenor.app.dao.DWQueryJoinTable;
import com.drarenor.app.dao.DWQueryValueOperator;
import com.drarenor.app.dao.DWSqlInfo;
import com.drarenor.app.dao.filter.IDWSQLFilter;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.IDWSQLOptions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The MySQL dialect's SQL of a query that joins a table (the indicator list joins its parent) and of
 * a grouped paged query, with no SQL filters.
 */
class DWQueryJoinTest {

    /**
     * One dialect instance is shared by all tests; the anonymous subclass only replaces the SQL
     * filter.
     */
    static final DWMySQLDialect DIALECT = new DWMySQLDialect() {
        @Override
        protected IDWSQLFilter getSQLFilter() {
            return new IDWSQLFilter() {
                public void doFilter(DWSqlInfo sqlInfo, IDWSQLOptions options) {
                }

                public void doFilter(DWQueryInfo queryInfo, IDWSQLOptions options) {
                }

                public void doFilter(DWDataRow dataRow, IDWSQLOptions options) {
                }
            };
        }
    };

    @TempDir
    static Path root;

    @BeforeAll
    static void settings() throws Exception {
        // createDirectories builds application/conf under the temporary root and returns it, and
        // the properties file is written inside.
        Files.writeString(Files.createDirectories(root.resolve("application/conf")).resolve("application.properties"), "appId=jointest\n");
        // user.dir is set before the ConfigPool is created on the next line, so that pool is made
        // while user.dir already names the temporary root.
        System.setProperty("user.dir", root.toString());
        ConfigPool.setInstance(new ConfigPool(new LocalReader(new DWI18nPropertiesLocalReader())));
    }

    @Test
    void selfJoinQualifiesTheOwnTablesBareColumns() {
        DWPagableQueryInfo query = new DWPagableQueryInfo("indicator");
        // "id" is a bare column, while "p.name as parentName" is already qualified. The expected
        // SQL shows id turned into indicator.id and p.name left as written.
        query.addSelectField("id", "p.name as parentName");
        // The table is joined to itself under alias p. In DWOnColumn("id", Equals, "parent") the
        // first name is qualified with the join alias and the third with the main table, giving
        // p.id = indicator.parent.
        query.setJoinOnColumn(DWQueryJoinRelation.LeftJoin, new DWQueryJoinTable("indicator", "p"),
                new DWOnColumn[] { new DWOnColumn("id", DWQueryValueOperator.Equals, "parent") });
        // A null value with NotEquals becomes "is not null" and binds no parameter, so "%a%" is
        // the only condition parameter.
        query.addFieldInfo("parent", DWQueryValueOperator.NotEquals, (Object) null);
        query.addFieldInfo("p.name", DWQueryValueOperator.Like, "%a%");
        query.addOrderBy("id", true);

        // The parameters are "%a%" for LIKE, then 0 and 1 for LIMIT ? , ?. These are the offset
        // and size a new DWPagableQueryInfo gives when no page is set.
        DWSqlInfo select = DIALECT.parse(query, null, new DWDataSetOperationOption());
        // The text must match character for character, including the two spaces before FROM and
        // the space before WHERE.
        assertEquals("SELECT indicator.id, p.name as parentName  FROM indicator LEFT JOIN indicator p ON p.id = indicator.parent "
                + " WHERE (indicator.parent is not null AND p.name LIKE ?) ORDER BY indicator.id ASC LIMIT ? , ?",
                select.getSql());
        assertEquals(Arrays.asList("%a%", 0, 1), select.getParametersAsList());

        // The count keeps the join and the WHERE clause but drops ORDER BY and LIMIT.
        DWSqlInfo count = DIALECT.parseCount(query, null, new DWDataSetOperationOption());
        assertEquals("SELECT COUNT(1) FROM indicator LEFT JOIN indicator p ON p.id = indicator.parent WHERE (indicator.parent is not null AND p.name LIKE ?)",
                count.getSql());
    }

    @Test
    void groupedPagedQueryCountsItsGroups() {
        DWPagableQueryInfo query = new DWPagableQueryInfo("quota");
        // Grouping by isv with an aggregate in the select list.
        query.addSelectField("isv", "sum(quota) totalQuota").addGroupFields("isv");

        // The paged select gets LIMIT but no ORDER BY, because none was added.
        assertEquals("SELECT isv, sum(quota) totalQuota  FROM quota  GROUP BY isv LIMIT ? , ?",
                DIALECT.parse(query, null, new DWDataSetOperationOption()).getSql());
        // A grouped query's count counts distinct group values, COUNT(DISTINCT isv), rather than
        // rows.
        assertEquals("SELECT COUNT(DISTINCT isv) FROM quota", DIALECT.parseCount(query, null, new DWDataSetOperationOption()).getSql());
    }

    @Test
    void countOfAGivenStatementWithWhereAddsTheConditionToIt() {
        DWPagableQueryInfo query = new DWPagableQueryInfo("quota");
        // A condition on isv with the value "a", which the count must merge into the given
        // statement's WHERE.
        query.addFieldInfo("isv", DWQueryValueOperator.Equals, "a");

        // The given statement's select list is replaced by COUNT(1). The query's condition is
        // appended with AND inside parentheses after the existing WHERE year = 2024.
        assertEquals("SELECT COUNT(1) FROM quota WHERE year = 2024 AND (isv = ?)",
                DIALECT.parseCount(query, "SELECT isv FROM quota WHERE year = 2024", new DWDataSetOperationOption()).getSql());
    }
}
