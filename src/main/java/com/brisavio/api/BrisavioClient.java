/*
 * Reads entities and entity counts from a REST API through one shared RestTemplate while keeping a
 * bearer token current. Tenant, credentials and URLs are set first; each query method then calls
 * checkAuthorization, which fetches a password-grant token when none is held and a refresh-grant
 * token once the held one expires. Token requests use HTTP basic auth, and API requests carry the
 * token through a request initializer. List queries return a Page whose fetch step builds each
 * request from that page's own size and offset.
 */
package com.brisavio.api;

import com.brisavio.api.filter.Filter;

import java.lang.reflect.Array;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequestInitializer;
import org.springframework.http.client.support.BasicAuthenticationInterceptor;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;
import org.springframework.web.util.UriBuilder;
import org.springframework.web.util.UriBuilderFactory;

public class BrisavioClient {

    public static final Logger LOGGER = LoggerFactory.getLogger(BrisavioClient.class);
    protected UriBuilderFactory builderFactory = new DefaultUriBuilderFactory();
    protected RestTemplate restTemplate;
    protected String tokenUrl = "https://auth.brisavio.com/oauth/token";
    protected String apiUrl = "https://dev.brisavio.com/brisavio/api";
    protected Long defaultPageSize = 100L;


    /**
     * Becomes the first path segment after the API URL in every entity request, so it must be set
     * before any query.
     */
    protected String tenantId = null;
    protected String tokenUser = null;
    protected String tokenPass = null;
    protected String basicAuthUser = null;
    protected String basicAuthPass = null;

    /**
     * Null until the first authorization, and read by tokenInitializer on every API request once
     * that initializer is registered.
     */
    protected AccessToken accessToken;
    protected ClientHttpRequestInitializer tokenInitializer;


    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setBasicAuthCredentials(String user, String pass) {
        basicAuthUser = user;
        basicAuthPass = pass;
    }

    public void setTokenCredentials(String user, String pass) {
        tokenUser = user;
        tokenPass = pass;
    }


    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public void setTokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }

    public BrisavioClient() {
        restTemplate = new RestTemplate();
        // Builds the Authorization header from whichever token is current when each request is
        // sent, so a refreshed token takes effect without registering anything again.
        tokenInitializer = (req -> req.getHeaders().add("Authorization", accessToken.getAuthorizationHeader()));
    }

    public BrisavioClient(String tenant, String tokenUser, String tokenPass, String authUser, String authPass, String apiUrl) {
        this();
        this.tenantId = tenant;
        this.tokenUser = tokenUser;
        this.tokenPass = tokenPass;
        this.basicAuthUser = authUser;
        this.basicAuthPass = authPass;
        this.apiUrl = apiUrl;
        LOGGER.info("restTemplate: {}", restTemplate);
    }

    enum TokenType {Password, Refresh}

    /**
     * Sends the password grant (user and password) or the refresh grant (the held refresh token)
     * as query parameters. The time is taken before the request, so expiry is counted from when
     * the request was sent.
     */
    protected AccessToken getAccessToken(TokenType t) {
        LOGGER.info("authorize restTemplate: {}", restTemplate);
        Long time = System.currentTimeMillis();

        UriBuilder ub = builderFactory.uriString(tokenUrl);
        switch (t) {
            case Password:
                ub.queryParam("username", tokenUser)
                        .queryParam("password", tokenPass)
                        .queryParam("grant_type", "password");
                break;
            case Refresh:
                ub.queryParam("refresh_token", accessToken.refreshToken)
                        .queryParam("grant_type", "refresh_token");
                break;
            default:
                throw new IllegalStateException();
        }
        URI uri = ub.build();


        // The token endpoint gets basic auth and no bearer initializer, so the request does not
        // also carry the old token's header.
        BasicAuthenticationInterceptor basicAuth = new BasicAuthenticationInterceptor(basicAuthUser, basicAuthPass);
        restTemplate.getInterceptors().add(basicAuth);
        restTemplate.getClientHttpRequestInitializers().remove(tokenInitializer);

        AccessToken token;
        try {
            token = restTemplate.getForObject(uri, AccessToken.class);
        } finally {
            restTemplate.getInterceptors().remove(basicAuth);
        }
        // expiresIn is in seconds: with expiresIn 3600 and start time t, expiresAt is t +
        // 3,600,000 ms.
        token.expiresAt = time + token.expiresIn * 1000L;
        accessToken = token;


        // Added only after the removal above, so the list holds at most one copy however often
        // tokens are fetched.
        restTemplate.getClientHttpRequestInitializers().add(tokenInitializer);

        LOGGER.info("Authorized: {}", token);
        return token;
    }

    /**
     * A 401 or 500 on the refresh grant falls back to a new password grant; other errors
     * propagate.
     */
    protected AccessToken refreshToken() {
        try {
            return getAccessToken(TokenType.Refresh);
        } catch (HttpClientErrorException.Unauthorized | HttpServerErrorException.InternalServerError e) {
            return getAccessToken(TokenType.Password);
        }
    }

    public AccessToken checkAuthorization() {
        LOGGER.debug("checkAuthorization: {}", accessToken);
        if (accessToken == null)
            getAccessToken(TokenType.Password);
        else if (accessToken.isExpired())
            refreshToken();
        LOGGER.trace("returning token: {}", accessToken);
        return accessToken;
    }

    public Entity getEntityByUri(String entity, String select) {
        // Uses only the last path segment as the id, so "entities/abc" and "abc" both fetch entity
        // abc.
        String parts[] = entity.split("/");
        return getEntityById(parts[parts.length - 1], select);
    }

    public Entity getEntityById(String entity, String select) {
        return getEntityById(entity, select, Entity.class);
    }

    /**
     * GETs the API URL plus /tenant/entities/id, adding select only when given, and maps the
     * response to the requested class.
     */
    public <T> T getEntityById(String entity, String selectString, Class<T> classs) {
        checkAuthorization();
        UriBuilder ub = builderFactory.uriString(apiUrl)
                .pathSegment(tenantId)
                .pathSegment("entities")
                .pathSegment(entity);
        if (selectString != null)
            ub.queryParam("select", selectString);
        URI uri = ub.build();
        return getForObject(uri, classs);
    }


    public Page<Entity> findEntities(String sortProperty) {
        // The String cast picks the overload taking a joined select string rather than a
        // collection; offset starts at 0, and a null pageSize means defaultPageSize.
        return findEntities(sortProperty, null, (String) null, Entity.class, null, 0L);
    }

    public <T> Page<T> findEntities(String sortProperty, Class<T> classs) {
        return findEntities(sortProperty, null, classs);
    }

    public Page<Entity> findEntities(String sortProperty, Filter filter) {
        return findEntities(sortProperty, filter, Entity.class);
    }

    public <T> Page<T> findEntities(String sortProperty, Filter filter, Class<T> classs) {
        return findEntities(sortProperty, filter, (String) null, classs, null, 0L);
    }

    public <T> Page<T> findEntities(String sortProperty, Filter filter, Collection<String> select, Class<T> classs, Long pageSize, Long offset) {
        String selectString = select != null ? StringUtils.join(select, ",") : null;
        return findEntities(sortProperty, filter, selectString, classs, pageSize, offset);
    }

    public <T> Page<T> findEntities(String sortProperty, Filter filter, String selectString, Class<T> classs, Long pageSize, Long offset) {
        // Authorization is checked once here, not for each page; a 401 on a later page fetch goes
        // through the single retry in getForObject.
        checkAuthorization();
        String filterString = filter != null ? filter.toString() : null;
        // array type of the requested class, so a page can be read in one call
        final Class<?> c = Array.newInstance(classs, 0).getClass();
        LOGGER.debug("Filter String: {}", filterString);
        // The fetch function reads size and offset from the Page it is given, so each Page.next
        // asks for the next slice: with size 100, offsets run 0, 100, 200 as full pages arrive.
        return new Page<>(pageSize != null ? pageSize : defaultPageSize, offset, p -> {
            UriBuilder ub = builderFactory.uriString(apiUrl)
                    .pathSegment(tenantId, "entities")
                    .queryParam("max", p.pageSize)
                    .queryParam("offset", p.offset)
                    .queryParam("sort", sortProperty);
            if (filterString != null)
                ub.queryParam("filter", filterString);
            if (selectString != null)
                ub.queryParam("select", selectString);
            URI uri = ub.build();
            LOGGER.debug("uri: {}", uri);
            T[] entities = (T[]) getForObject(uri, c);
            return Arrays.asList(entities);
        });
    }


    /**
     * GETs .../tenant/entities/_total, with the filter's string form when a filter is given, and
     * returns the response's total field.
     */
    public Long countEntities(Filter filter) {
        checkAuthorization();
        String filterString = filter != null ? filter.toString() : null;
        LOGGER.debug("Filter String: {}", filterString);
        UriBuilder ub = builderFactory.uriString(apiUrl)
                .pathSegment(tenantId, "entities", "_total");
        if (filter != null)
            ub.queryParam("filter", filterString);

        URI uri = ub.build();
        Count count = getForObject(uri, Count.class);
        return count.total;
    }

    public Long getDefaultPageSize() {
        return defaultPageSize;
    }

    public void setDefaultPageSize(Long defaultPageSize) {
        this.defaultPageSize = defaultPageSize;
    }


    /**
     * On a client error, gives handleClientError one chance to recover and then repeats the
     * request once. Errors from the repeat are not caught, and statuses it cannot recover from are
     * rethrown unchanged.
     */
    protected <T> T getForObject(URI uri, Class<T> classs) {
        try {
            return restTemplate.getForObject(uri, classs);
        } catch (HttpClientErrorException e) {
            if (handleClientError(e))
                return restTemplate.getForObject(uri, classs);
            else
                throw e;
        }
    }

    /**
     * Only 401 counts as recoverable: it replaces the held token with a new password-grant token
     * and returns true so the caller retries.
     */
    protected boolean handleClientError(HttpClientErrorException e) {
        if (e.getStatusCode() == HttpStatus.UNAUTHORIZED) {
            getAccessToken(TokenType.Password);
            return true;
        }
        return false;
    }

}
