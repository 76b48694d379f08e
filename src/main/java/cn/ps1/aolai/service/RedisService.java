/*
 * Keeps login tokens, cached user details and per-address request histories in Redis, and wraps
 * basic string and hash commands over a sharded Jedis pool. Each command method borrows a
 * connection, hands it back in a finally block and turns a failure into a logged null or false.
 * Tokens live under t. plus the user id and user details under u. plus the user id, both for 7200
 * seconds. Each successful check or read starts that period again. Request histories live under d.
 * plus the address.
 */
package cn.ps1.aolai.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

@Service
public class RedisService {
    private static Logger LOG = LoggerFactory.getLogger(RedisService.class);
    private final static boolean oneUser = true;
    @Autowired
    private ShardedJedisPool jedisPool;

    /**
     * Deletes nothing unless checkToken passes, so the caller must present the current token and
     * certId. When it passes, both the token hash and the user-details hash are removed.
     */
    public boolean clearToken(Map<String, String> params) {
        if (!checkToken(params)) return false;
        LOG.debug("-> clearToken..." + params.get("userId"));
        String key = params.get("userId");
        del("t." + key);
        del("u." + params.get("userId"));
        return true;
    }

    /**
     * The whole params map becomes the hash, so it must hold the token and certId fields that
     * checkToken compares.
     */
    public void setToken(Map<String, String> params) {
        String key = params.get("userId");
        hmset("t." + key, params, 7200);
    }

    /**
     * token, userId and certId must all be present in the cookie map, and token and certId must
     * equal the stored fields. A match returns the result of renewing the expiry, so a key that
     * disappears between the read and the renewal gives false.
     */
    public boolean checkToken(Map<String, String> cookie) {
        String token = cookie.get("token");
        String userid = cookie.get("userId");
        String certid = cookie.get("certId");
        if (token != null && userid != null && certid != null) {
            String uid = "t." + userid;
            Map<String, String> map = hmget(uid);
            if (map != null && token.equals(map.get("token")) && certid.equals(map.get("certId"))) {
                return expire(uid);
            }
        }
        return false;
    }

    public void setUserInfo(Map<String, String> user) {
        String uid = "u." + user.get("userId");
        hmset(uid, user, 7200);
    }

    /**
     * Renews the expiry first. EXPIRE on a missing key reports 0, so an absent or expired entry
     * returns null without a read.
     */
    public Map<String, String> getUserInfo(Object userId) {
        String uid = "u." + userId;
        if (expire(uid)) {
            return hmget(uid);
        }
        return null;
    }

    public String set(String key, String val) {
        return set(key, val, 0);
    }

    /**
     * A positive sec uses SETEX so the key expires; zero or less uses SET with no expiry. The
     * Redis status reply is returned, or null on failure.
     */
    public String set(String key, String val, int sec) {
        LOG.debug("-> set..." + key + "=" + val);
        String result = null;
        ShardedJedis jedis = jedisPool.getResource();
        if (jedis == null) return result;
        try {
            result = sec > 0 ? jedis.setex(key, sec, val) : jedis.set(key, val);
        } catch (Exception e) {
            LOG.error(e.getMessage());
        } finally {
            jedis.close();
        }
        return result;
    }

    public String hmset(String key, Map<String, String> map) {
        return hmset(key, map, 0);
    }

    /**
     * The expiry is set by a separate command on a second pooled connection after the hash is
     * written. The hash therefore exists for a moment without a time limit, and a failed expiry
     * still returns the hmset reply.
     */
    public String hmset(String key, Map<String, String> map, int sec) {
        LOG.debug("-> hmset..." + key + "=" + (map == null ? null : map.keySet()));
        String result = null;
        ShardedJedis jedis = jedisPool.getResource();
        if (jedis == null) return result;
        try {
            result = jedis.hmset(key, map);
            if (sec > 0) {
                expire(key, sec);
            }
        } catch (Exception e) {
            LOG.error("->hmset..." + e.getMessage());
        } finally {
            jedis.close();
        }
        return result;
    }

    public Map<String, String> hmget(String key) {
        LOG.debug("-> hmget..." + key);
        Map<String, String> result = null;
        ShardedJedis jedis = jedisPool.getResource();
        if (jedis == null) return result;
        try {
            result = jedis.hgetAll(key);
            // A missing key gives an empty hash, which becomes null here so that callers test only
            // for null.
            if (result != null && result.isEmpty()) result = null;
        } catch (Exception e) {
            LOG.error(e.getMessage());
        } finally {
            jedis.close();
        }
        return result;
    }

    public String hget(String key, String field) {
        LOG.debug("-> hget..." + key);
        String result = null;
        ShardedJedis jedis = jedisPool.getResource();
        if (jedis == null) return result;
        try {
            result = jedis.hget(key, field);
        } catch (Exception e) {
            LOG.error(e.getMessage());
        } finally {
            jedis.close();
        }
        return result;
    }

    public boolean hset(String key, String field, String val) {
        return hset(key, field, val, 0);
    }

    public boolean hset(String key, String field, String val, int sec) {
        LOG.debug("-> hset..." + key);
        boolean result = false;
        ShardedJedis jedis = jedisPool.getResource();
        if (jedis == null) return result;
        try {
            jedis.hset(key, field, val);
            if (sec > 0) {
                expire(key, sec);
            }
            result = true;
        } catch (Exception e) {
            LOG.error(e.getMessage());
        } finally {
            jedis.close();
        }
        return result;
    }

    public String get(String key) {
        LOG.debug("-> get..." + key);
        String result = null;
        ShardedJedis jedis = jedisPool.getResource();
        if (jedis == null) return null;
        try {
            result = jedis.get(key);
        } catch (Exception e) {
            LOG.error(e.getMessage());
        } finally {
            jedis.close();
        }
        return result;
    }

    /**
     * true means the command ran without error, not that the key existed.
     */
    public boolean del(String key) {
        boolean result = false;
        ShardedJedis jedis = jedisPool.getResource();
        if (jedis == null) return result;
        try {
            jedis.del(key);
            result = true;
        } catch (Exception e) {
            LOG.error(e.getMessage());
        } finally {
            jedis.close();
        }
        return result;
    }

    public boolean exists(String key) {
        Boolean result = false;
        ShardedJedis jedis = jedisPool.getResource();
        if (jedis == null) return result;
        try {
            result = jedis.exists(key);
        } catch (Exception e) {
            LOG.error(e.getMessage());
        } finally {
            jedis.close();
        }
        return result;
    }

    public boolean expire(String key) {
        return expire(key, 7200);	// 默认过期时间
    }

    /**
     * Returns true only when Redis set the timeout, which requires the key to exist. A sec of zero
     * returns false without sending a command.
     */
    private boolean expire(String key, int sec) {
        Long result = 0L;
        ShardedJedis jedis = jedisPool.getResource();
        if (sec == 0 || jedis == null) return false;
        try {
            result = jedis.expire(key, sec);
        } catch (Exception e) {
            LOG.error(e.getMessage());
            e.printStackTrace();
        } finally {
            jedis.close();
        }
        return result > 0;
    }

    /**
     * num is read as two halves of length num.length / 2: windows in seconds, then limits. With
     * the default {60, 1800, 10, 50}, loop is 2. Stored times are epoch milliseconds joined by
     * commas; the record lives num[loop - 1] seconds from its last write.
     */
    public boolean isBlocked(String ip, int[] num) {
        String rds_ip = "d." + ip;
        Map<String, String> addr = hmget(rds_ip);
        String time = String.valueOf(new Date().getTime());
        int loop = num.length / 2;
        // A first request from the address starts an unlocked record that holds only the current
        // time.
        if (addr == null) {
            addr = new HashMap<>();
            addr.put("locked", "0");
        } else if ("1".equals(addr.get("locked"))) return true;
        else {
            int i;
            String[] arr = addr.get("time").split(",");
            int len = arr.length;
            // For each stored time, oldest first, len - i counts that time and all newer ones. The
            // inner loop tries the 60 s window first and moves to 1800 s only if the time is
            // older. Inside a window, reaching that window's limit locks the address; otherwise
            // break skips the larger windows for this time, so windows must ascend. Example: ten
            // stored times all under 60 s old lock at i = 0, so the eleventh request within a
            // minute is blocked, because the current one is not yet stored.
            for (i = 0; i < len; i++) {
                long diff = new Date().getTime() - Long.parseLong(arr[i]);
                for (int n = 0; n < loop; n++) {
                    if (diff >= num[n] * 1000L) continue;
                    if ((len - i) >= num[n + loop]) {
                        // The locked record is rewritten to live for the largest window, 1800 s by
                        // default. Until it expires, every call returns true without checking
                        // times.
                        addr.put("locked", "1");
                        hmset(rds_ip, addr, num[loop - 1]);
                        return true;
                    }
                    break;
                }
            }
            // The timestamps within the largest window are placed in front of the current time,
            // newest first, so they stay oldest first and the newest time is last.
            for (i = len - 1; i >= 0 && new Date().getTime() - Long.parseLong(arr[i]) < num[loop - 1] * 1000L; i--) {
                time = arr[i] + "," + time;
            }
        }
        //非锁定状态加入数据库
        addr.put("time", time);
        // Each unlocked call rewrites the record, which restarts its lifetime at the largest
        // window.
        hmset(rds_ip, addr, num[loop - 1]);
        return false;
    }

    /**
     * With these defaults, a request that finds 10 earlier requests in the last 60 seconds, or 50
     * in the last 30 minutes, is blocked. The address then stays locked for 30 minutes.
     */
    public boolean isBlocked(String ip) {
        int[] num = {60, 1800, 10, 50};
        return isBlocked(ip, num);
    }
}
