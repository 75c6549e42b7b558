// Stand-in for the IDL library's request filter (com.laiwang.idl): not the real library.
package com.laiwang.idl.client;

/** Runs just before a request is sent, e.g. to add headers. */
public interface RequestFilter {

    void filter(RequestContext requestContext);
}
