package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Stand-in for the com.af.v4 framework's remote logic client (api module), which reaches services through its
 * registry: this one POSTs the parameters to http://{serviceName}/logic/{logicName}, serviceName being host[:port].
 */
@Service
public class HttpRemoteLogicService implements RemoteLogicService {
    private final RestTemplate restTemplate = new RestTemplate();

    @Override
    public R<Object> run(String serviceName, String logicName, String params, String source) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("from-source", source);
        return restTemplate.exchange("http://" + serviceName + "/logic/" + logicName, HttpMethod.POST,
                new HttpEntity<>(params, headers), new ParameterizedTypeReference<R<Object>>() {
                }).getBody();
    }
}
