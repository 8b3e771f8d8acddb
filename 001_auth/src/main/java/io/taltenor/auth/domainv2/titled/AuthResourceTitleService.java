package io.taltenor.auth.domainv2.titled;

import java.util.UUID;

/**
 * Looks up the human readable title of an auth resource by its class and id.
 */
public interface AuthResourceTitleService {

    String getTitle(Class<?> resourceClass, UUID id);
}
