/*
 * Declares the database calls of a MyBatis mapper: creating, dropping and altering tables, a query
 * from a raw SQL string, and inserts, batch inserts, deletes, updates and lookups. Every result
 * row comes back as a Map of String to String. Each @Param name is the name under which the mapped
 * statement reads that argument.
 */
package cn.ps1.aolai.dao;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface AolaiDao {
    // DDL
    void create(Map<String, String> map);

    void drop(Map<String, String> map);

    void alter(Map<String, String> map);

    // DQL
    List<Map<String, String>> query(@Param("sql") String sql);

    // DML
    int addOne(@Param("map") Map<String, String> map, @Param("data") Map<String, Object> data);

    int batchAdd(@Param("map") Map<String, String> map, @Param("data") Map<String, Object> data, @Param("list") List<Map<String, Object>> list);

    int delete(@Param("map") Map<String, String> map, @Param("cond") Map<String, Object> cond);

    int update(@Param("map") Map<String, String> map, @Param("values") Map<String, Object> values, @Param("cond") Map<String, Object> cond);

    List<Map<String, String>> findList(@Param("map") Map<String, String> map, @Param("cond") Map<String, Object> cond);

    Map<String, String> findOne(@Param("map") Map<String, String> map, @Param("cond") Map<String, Object> cond);

    int exists(@Param("map") Map<String, String> map, @Param("cond") Map<String, Object> cond);

    List<Map<String, String>> getMenuRole(Map<String, Object> roleIds);

    List<Map<String, String>> getActionRole(Map<String, Object> roleIds);

    List<Map<String, String>> getMetaTable();

    List<Map<String, String>> getMetaInfo(@Param("map") Map<String, String> map, @Param("cond") String[] req);
}
