/*
 * Declares no members; MissingDependencyException shows an instance through its toString.
 */
package model;

public interface Dependency {
}
