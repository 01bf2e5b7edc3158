/*
 * Pairs a key with its description in package-visible fields.
 */
package norbelio.repository;

public class DDDescription {
    String key, description;
}
