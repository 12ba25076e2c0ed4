/*
 * Checks the text that Filter writes: single and double quotes are dropped from values, contains
 * wraps its value in asterisks, and And puts each pair in parentheses joined by " and ".
 */
package com.brisavio.api.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FilterTest {

    @Test
    void writesFilterStrings() {
        assertEquals("equals(type,'Person')", Filter.Equals("type", "'Per\"son'").toString());
        assertEquals("contains(attributes.FirstName,'*an*')", Filter.Contains("attributes.FirstName", "a'n").toString());
        assertEquals("((equals(uri,'entities/p1') and contains(type,'*o*')) and equals(type,'Person'))",
                Filter.And(Filter.And(Filter.Equals("uri", "entities/p1"), Filter.Contains("type", "o")),
                        Filter.Equals("type", "Person")).toString());
    }
}
