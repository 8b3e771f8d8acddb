/*
 * A type and a UUID id; PathSet groups granted paths by it.
 */
package io.taltenor.auth.domainv2;

import java.util.UUID;

public interface PrivilegeSource {
    Class<?> getType();
    UUID getId();
}
