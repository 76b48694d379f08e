/*
 * Exercises the DAO against the test database using a throwaway table, T_AOLAI, which is created
 * before each test and dropped after it. The table is described by a map whose "table" entry names
 * it and whose other entries give column names and types. The tests cover table changes, raw
 * queries, inserts, updates, deletes and lookups, the role-to-menu and role-to-action queries, and
 * the column metadata read back from the database.
 */
package cn.ps1.aolai.dao;

import static cn.ps1.aolai.TestConfig.map;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

import cn.ps1.aolai.TestConfig;

@SpringJUnitConfig(TestConfig.class)
class AolaiDaoTest {
    private static final Map<String, String> TABLE = map("table", "T_AOLAI");
    @Autowired
    private AolaiDao dao;

    @BeforeEach
    void create() {
        dao.create(table("ID", "VARCHAR(8) PRIMARY KEY", "NAME", "VARCHAR(32) COMMENT 'the name'"));
    }

    @AfterEach
    void drop() {
        dao.drop(TABLE);
    }

    /** The test's table and its columns, each name followed by its type. */
    private Map<String, String> table(String... defs) {
        // Copying TABLE into a LinkedHashMap keeps the table name and the columns in the given
        // order, with ID ahead of NAME; defs must come in name-type pairs, or defs[i + 1] runs
        // past the end.
        Map<String, String> map = new LinkedHashMap<>(TABLE);
        for (int i = 0; i < defs.length; i += 2) map.put(defs[i], defs[i + 1]);
        return map;
    }

    private List<Map<String, String>> columns(String... names) {
        return dao.getMetaInfo(TABLE, names);
    }

    @Test
    void tables() {
        dao.alter(table("AGE", "INT", "NOTE", "VARCHAR(64)"));
        assertEquals(2, columns("AGE", "NOTE").size());
        dao.drop(TABLE);
        assertTrue(columns("ID").isEmpty());
        // Recreates the table dropped above so that the @AfterEach drop still has a table to
        // remove.
        create();
    }

    @Test
    void givenQuery() {
        assertEquals("3", dao.query("SELECT '3' AS N").get(0).get("N"));
    }

    @Test
    void rows() {
        assertEquals(1, dao.addOne(TABLE, map("ID", (Object) "1")));
        // The shared map goes into each listed row, so IDs 3 and 4 both get NAME same and two rows
        // are inserted, as the findOne check below confirms.
        assertEquals(2, dao.batchAdd(TABLE, map("NAME", "same"), Arrays.asList(map("ID", "3"), map("ID", "4"))));
        Map<String, Object> row = new LinkedHashMap<>(map("NAME", "two"));
        row.put("ID", "2");
        // This row lists NAME before ID and comes with an empty shared map, so the insert must not
        // depend on the key order matching the column order.
        assertEquals(1, dao.batchAdd(TABLE, new HashMap<>(), Arrays.asList(row)));
        assertEquals("same", dao.findOne(TABLE, map("ID", "4")).get("NAME"));
        assertEquals("two", dao.findOne(TABLE, map("ID", "2")).get("NAME"));

        assertEquals(2, dao.update(TABLE, map("NAME", "new"), map("NAME", "same")));
        assertEquals(0, dao.exists(TABLE, map("NAME", "same")));
        assertEquals(1, dao.delete(TABLE, map("ID", "3")));
        assertNull(dao.findOne(TABLE, map("ID", "3")));
        // After the delete the table holds IDs 1, 2 and 4; only 4 is named new, because 1 was
        // inserted with no NAME and 2 keeps two.
        assertEquals(1, dao.findList(TABLE, map("NAME", "new")).size());
        assertEquals(3, dao.findList(TABLE, new HashMap<>()).size());
        assertTrue(dao.exists(TABLE, map("ID", "1")) > 0);
    }

    @Test
    void roleMenusAndActions() {
        Map<String, String> menus = map("table", "MENU_ROLE");
        Map<String, String> actions = map("table", "ACTION_ROLE");
        // An empty condition map clears each link table, so rows left by earlier runs cannot
        // change the expected IDs.
        dao.delete(menus, new HashMap<>());
        dao.delete(actions, new HashMap<>());
        for (String[] link : new String[][] {{"R1", "M1", "A1"}, {"R1", "M2", "A2"}, {"R2", "M3", "A3"}, {"R3", "M4", "A4"}}) {
            Map<String, Object> row = map("ROLE_ID", link[0]);
            row.put("MENU_ID", link[1]);
            dao.addOne(menus, row);
            // One row map serves both tables: MENU_ID is taken out before ACTION_ID goes in, so
            // each insert carries only its own table's columns.
            row.remove("MENU_ID");
            row.put("ACTION_ID", link[2]);
            dao.addOne(actions, row);
        }
        Map<String, Object> roleIds = map("roleIds", Arrays.asList("R1", "R2"));
        // R3 is not asked for, so M4 and A4 must stay out of the results.
        assertEquals(Arrays.asList("M1", "M2", "M3"), ids(dao.getMenuRole(roleIds), "MENU_ID"));
        assertEquals(Arrays.asList("A1", "A2", "A3"), ids(dao.getActionRole(roleIds), "ACTION_ID"));
    }

    private List<String> ids(List<Map<String, String>> rows, String key) {
        // Sorted because the queries promise no row order.
        return rows.stream().map(r -> r.get(key)).sorted().collect(Collectors.toList());
    }

    @Test
    void metadata() {
        assertTrue(dao.getMetaTable().stream().anyMatch(t -> "T_AOLAI".equals(t.get("TABLE_NAME"))));
        List<Map<String, String>> cols = columns("NAME", "ID");
        assertEquals(2, cols.size());
        Map<String, String> name = cols.stream().filter(c -> "NAME".equals(c.get("COLUMN_NAME"))).findFirst().get();
        // The type comes back in the database's lower-case form, and the comment is the one given
        // in create().
        assertEquals("varchar(32)", name.get("COLUMN_TYPE"));
        assertEquals("the name", name.get("COLUMN_COMMENT"));
    }
}
