/*
 * Example: runs the library against the stand-in service that `mvn -q test-compile exec:java@stub`
 * started on port 8089, with the sign-in of stubs/entities.json.
 */
package example;

import com.brisavio.api.AttributeBase;
import com.brisavio.api.BrisavioClient;
import com.brisavio.api.Entity;
import com.brisavio.api.MappedAttribute;
import com.brisavio.api.Page;
import com.brisavio.api.Relationship;
import com.brisavio.api.SimpleAttribute;
import com.brisavio.api.filter.Filter;

import java.util.Iterator;
import java.util.List;

public class Example {

    public static void main(String[] args) {
        BrisavioClient client = new BrisavioClient("demo", "demo-user", "demo-pass", "demo-client", "demo-secret",
                "http://localhost:8089/api");
        // The token endpoint is set apart from the API base because it lies on another path,
        // "/oauth/token" rather than under "/api".
        client.setTokenUrl("http://localhost:8089/oauth/token");

        Filter people = Filter.Equals("type", "Person");
        // Passing null as the filter counts every entity; the second count adds the type filter to
        // the same call.
        System.out.println("Entities: " + client.countEntities(null) + ", people: " + client.countEntities(people));

        Filter filter = Filter.And(people, Filter.Contains("attributes.FirstName", "a"));
        System.out.println("Find " + filter + ", sorted by last name, two a page:");
        // The arguments are the sort path, the filter, the fields to return, the class to read
        // each result as, a page size of 2 and an offset of 0, so only uri, FirstName and LastName
        // come back on each entity.
        Page<Entity> page = client.findEntities("attributes.LastName", filter,
                List.of("uri", "attributes.FirstName", "attributes.LastName"), Entity.class, 2L, 0L);
        // The iterator fetches each following page as the current one runs out, so the loop sees
        // every match, not just the first two.
        for (Iterator<Entity> it = new Page.PageIterator<>(page); it.hasNext(); ) {
            Entity entity = it.next();
            // Each attribute name maps to a list of values, and only the first one is printed.
            System.out.println("  " + entity.getId() + ": " + describe(entity.getAttributes().get("FirstName").get(0))
                    + " " + describe(entity.getAttributes().get("LastName").get(0)));
        }

        Entity entity = client.getEntityByUri("entities/p1", null);
        System.out.println("Entity " + entity.getUri() + " (" + entity.getType() + "):");
        entity.getAttributes().forEach((name, attributes) -> attributes.forEach(
                attribute -> System.out.println("  " + name + ": " + describe(attribute))));
    }

    /**
     * Picks the text by runtime subtype. A mapped attribute gives its label and then its nested
     * attributes, described recursively from the first value of each, such as "[City=Bergen]".
     * Anything that is neither simple nor mapped is cast to Relationship.
     */
    static String describe(AttributeBase attribute) {
        if (attribute instanceof SimpleAttribute simple)
            return simple.getValue();
        if (attribute instanceof MappedAttribute mapped)
            return mapped.getLabel() + " " + mapped.getValue().entrySet().stream()
                    .map(e -> e.getKey() + "=" + describe(e.getValue().get(0))).toList();
        Relationship relationship = (Relationship) attribute;
        return relationship.getRelationshipLabel() + " -> entity " + relationship.getEntityId();
    }
}
