/*
 * Builds the Spring context that the test classes share: the service beans, a Redis pool with one
 * shard, and a database whose schema is loaded from schema.sql when the data source bean is made.
 * It also sets up a MyBatis session factory over that database. The static map helper gives tests
 * one-entry maps that they can keep filling.
 */
package cn.ps1.aolai;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.DatabasePopulatorUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

/**
 * The tests' Spring context, joined as an application joins the library: the services scanned,
 * a ShardedJedisPool handed in, the DAO mapped with MyBatis and schema.sql loaded.
 */
@Configuration
@ComponentScan("cn.ps1.aolai.service")
@MapperScan("cn.ps1.aolai.dao")
public class TestConfig {
    @Bean
    public ShardedJedisPool jedisPool() {
        // One shard with default pool settings, so the Redis tests need a server listening locally
        // on the default port.
        return new ShardedJedisPool(new GenericObjectPoolConfig<ShardedJedis>(),
                Collections.singletonList(new JedisShardInfo("127.0.0.1", 6379)));
    }

    @Bean
    public DataSource dataSource() {
        DataSource ds = new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:3306/aolai_test", "aolai", "aolai");
        // The script runs before the bean is returned, so the schema is in place before any test
        // reaches the database.
        DatabasePopulatorUtils.execute(new ResourceDatabasePopulator(new ClassPathResource("schema.sql")), ds);
        return ds;
    }

    @Bean
    public SqlSessionFactoryBean sqlSessionFactory(DataSource dataSource) {
        SqlSessionFactoryBean factory = new SqlSessionFactoryBean();
        factory.setDataSource(dataSource);
        return factory;
    }

    /** A mutable map of one entry. */
    public static <T> Map<String, T> map(String key, T val) {
        // A HashMap rather than a fixed single-entry map, because callers add more entries, as the
        // role rows and form parameters do.
        Map<String, T> map = new HashMap<String, T>();
        map.put(key, val);
        return map;
    }
}
