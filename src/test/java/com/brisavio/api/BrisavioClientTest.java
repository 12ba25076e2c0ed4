/*
 * Drives the client end to end against a stub HTTP server that is started once for the class and
 * stopped after the last test. Every client comes from client(), which points both the API base
 * and the token endpoint at the stub's port. The tests reach into the client's package-visible
 * state (the held token, its expiry and refresh token, and the REST template) to force expiry or a
 * rejected token. They then check sign-in, renewal, retry after a 401, how attributes are read,
 * paging and counting.
 */
package com.brisavio.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brisavio.api.filter.Filter;
import com.brisavio.api.filter.Function;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.web.client.HttpClientErrorException;

import stubs.BrisavioStub;

class BrisavioClientTest {

    static BrisavioStub stub;
    /**
     * JUnit 5 makes a new test instance for each test method by default, so each test starts with
     * a fresh client that holds no token.
     */
    final BrisavioClient client = client("demo-pass");

    @BeforeAll
    static void startStub() throws IOException {
        // Port 0 lets the system pick a free port, which client() reads back through port().
        stub = new BrisavioStub(0, "stubs/entities.json");
    }

    @AfterAll
    static void stopStub() {
        stub.stop();
    }

    static BrisavioClient client(String password) {
        String url = "http://localhost:" + stub.port();
        BrisavioClient client = new BrisavioClient("demo", "demo-user", password, "demo-client", "demo-secret", url + "/api");
        client.setTokenUrl(url + "/oauth/token");
        return client;
    }

    @Test
    void signsInOnceAndReusesTheToken() {
        // The first call signs in with the password grant.
        assertEquals(7L, client.countEntities(null));
        AccessToken token = client.accessToken;
        // While the token has not expired, checkAuthorization hands back the same object, so no
        // second sign-in takes place.
        assertSame(token, client.checkAuthorization());
        // A wrong password is refused at the token endpoint, and the refusal reaches the caller as
        // an Unauthorized exception.
        assertThrows(HttpClientErrorException.Unauthorized.class, () -> client("wrong").countEntities(null));
    }

    @Test
    void renewsAnExpiredTokenByRefreshThenByPassword() {
        AccessToken first = client.checkAuthorization();
        // An expiry of 0 ms makes isExpired true, because the current time is always greater.
        first.expiresAt = 0L;
        // A password grant would now be refused, so only the refresh grant can renew.
        client.setTokenCredentials("demo-user", "wrong");
        AccessToken refreshed = client.checkAuthorization();
        assertNotEquals(first.accessToken, refreshed.accessToken);
        assertEquals(7L, client.countEntities(null));

        client.setTokenCredentials("demo-user", "demo-pass");
        refreshed.expiresAt = 0L;
        refreshed.refreshToken = "unknown";
        // The stub does not know this refresh token, so the refresh grant fails and the client
        // falls back to the password grant, which yields a new token object.
        assertNotSame(refreshed, client.checkAuthorization());
        assertEquals(7L, client.countEntities(null));
        // Repeated renewals must leave no interceptors registered on the template.
        assertEquals(List.of(), client.restTemplate.getInterceptors());
    }

    @Test
    void signsInAgainAfter401AndPropagatesOtherClientErrors() {
        // The expiry is still in the future, so the client sends the bad token. The server answers
        // 401, and the client signs in again and retries, which lets the call succeed with a new
        // token.
        client.checkAuthorization().accessToken = "unknown";
        assertEquals("Person", client.getEntityById("p2", null).getType());
        assertNotEquals("unknown", client.accessToken.accessToken);
        // Only a 401 leads to a new sign-in. A missing entity (404) and an unknown filter function
        // (400) reach the caller unchanged.
        assertThrows(HttpClientErrorException.NotFound.class, () -> client.getEntityById("nobody", null));
        assertThrows(HttpClientErrorException.BadRequest.class, () -> client.countEntities(new Function("near", "x")));
    }

    @Test
    void getsAnEntityWithItsAttributes() {
        // Attribute lists are deduced into SimpleAttribute, MappedAttribute (a nested map of
        // attribute lists) or Relationship.
        Map<String, List<AttributeBase>> attributes = client.getEntityByUri("entities/p1", null).getAttributes();
        assertEquals("Anna", ((SimpleAttribute) attributes.get("FirstName").get(0)).getValue());
        MappedAttribute address = (MappedAttribute) attributes.get("Address").get(0);
        assertEquals("Bergen", ((SimpleAttribute) address.getValue().get("City").get(0)).getValue());
        assertEquals("o1", ((Relationship) attributes.get("Employer").get(0)).getEntityId());

        // With select "uri,type" the body holds only those two fields. Read as Entity it leaves
        // attributes null, and read as Map it shows just the two keys.
        Entity selected = client.getEntityById("p1", "uri,type");
        assertEquals("Person", selected.getType());
        assertNull(selected.getAttributes());
        assertEquals(Set.of("uri", "type"), client.getEntityById("p1", "uri,type", Map.class).keySet());
    }

    @Test
    void findsSortedFilteredAndSelectedEntitiesPageByPage() {
        Filter filter = Filter.And(Filter.Equals("type", "Person"), Filter.Contains("attributes.FirstName", "A"));
        List<String> select = List.of("uri", "attributes.LastName");
        // Sorted by last name with pages of two, the five matches come back over three pages: p3
        // and p1, then p4 and p2, then p5.
        Page<Entity> page = client.findEntities("attributes.LastName", filter, select, Entity.class, 2L, 0L);
        List<Entity> found = new ArrayList<>();
        new Page.PageIterator<>(page).forEachRemaining(found::add);
        assertEquals(List.of("p3", "p1", "p4", "p2", "p5"), ids(found.iterator()));
        // Selecting "attributes.LastName" keeps only that attribute, while "uri" stays a top-level
        // field.
        assertEquals(Set.of("LastName"), found.get(0).getAttributes().keySet());

        // Offset 3 skips p3, p1 and p4, leaving p2 and p5 on one page of two.
        Page<Entity> skipped = client.findEntities("attributes.LastName", filter, select, Entity.class, 2L, 3L);
        assertEquals(List.of("p2", "p5"), ids(skipped.iterator()));
        // The page after the last one comes back empty, and hasNext then reports no more pages.
        assertEquals(List.of(), skipped.next());
        assertFalse(skipped.hasNext());
    }

    static List<String> ids(Iterator<Entity> entities) {
        List<String> ids = new ArrayList<>();
        entities.forEachRemaining(entity -> ids.add(entity.getId()));
        return ids;
    }

    @Test
    void countsEntitiesWithAndWithoutFilter() {
        assertEquals(7L, client.countEntities(null));
        // Two of the seven entities are organizations.
        assertEquals(2L, client.countEntities(Filter.Equals("type", "Organization")));
    }
}
