package io.taltenor.auth.domainv2.titled;

/**
 * An auth resource that can compute its human readable title, resolving the titles of the
 * resources it refers to through the given service.
 */
public interface AuthTitledResource {

    String computeTitle(AuthResourceTitleService titleService);
}
