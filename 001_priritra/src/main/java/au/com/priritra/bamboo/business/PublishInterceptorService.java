/*
 * Declares a marker interface with no methods, so implementing it requires nothing.
 */
package au.com.priritra.bamboo.business;

public interface PublishInterceptorService {

}
