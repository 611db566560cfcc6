/*
 * A single request attempt against a given endpoint URL, which EndpointFailover repeats across
 * endpoints.
 */
package app.billing;

public interface EndpointCall {
  Object fetchFrom(String endpoint) throws Exception;
}
