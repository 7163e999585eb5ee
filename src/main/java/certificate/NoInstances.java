/*
 * An empty final class: it declares no fields, constructors or methods.
 */
package certificate;

final class NoInstances {
}
