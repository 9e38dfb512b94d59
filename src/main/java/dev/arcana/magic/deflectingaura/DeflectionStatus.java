/*
 * Declares one boolean query, arcanaCanDeflect, for implementing types.
 */
package dev.arcana.magic.deflectingaura;

public interface DeflectionStatus {
  boolean arcanaCanDeflect();
}
