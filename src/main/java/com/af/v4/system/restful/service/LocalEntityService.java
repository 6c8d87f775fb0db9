package com.af.v4.system.restful.service;

import org.springframework.stereotype.Service;

/**
 * 实体服务，在Logic中以entity提供
 *
 */
@Service
public class LocalEntityService {
}
