package com.af.v4.system.common.redis;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the com.af.v4 framework's RedisService (common-redis module): a bean with no members,
 * handed to scripts as "redis"; nothing in this service calls it.
 */
@Service
public class RedisService {
}
