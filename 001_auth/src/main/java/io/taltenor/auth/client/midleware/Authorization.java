package io.taltenor.auth.client.midleware;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.util.StringUtils;

@Slf4j
public final class Authorization {

    /**
     * Regexes are cached per resource string, at most 1000 entries.
     */
    private static Cache<String, String> cache = CacheBuilder.newBuilder().maximumSize(1000).build();



    /**
     * Get the list of authorized UUIDs when checking access to a list of resources
     *
     * @Param resourceId optional ID of the specific resource of the type being worked on
     * @Param baseResourceUrn the base resource urn for this type of resource
     * @Param action The action that is being done
     * @Param findList true when looking for specific resources that have access, false returns nothing
     */
    public static List<UUID> validateResourceActionPermission(Object resourceId, String baseResourceUrn, String action, boolean findList) {
        // An empty list is returned both when access is granted and when findList is false. Denial
        // is always an exception.
        final List<Jwt.Policy> policies = Jwt.getPoliciesFromJWT(Jwt.fetchJwtFromRequestHeader());

        if (resourceId != null) {
            // caller only wants one record, which must be checked for access
            String resource = baseResourceUrn;
            // An id already at the end of the base is not appended twice. Base "nfrn:network:"
            // with id X becomes "nfrn:network:X".
            if (!baseResourceUrn.endsWith(resourceId.toString())) {
                resource = resource + resourceId;
            }
            IsAllowed(resource, action, policies);
            return Collections.emptyList();
        } else {
            // caller wants a list, which is a list of the user's allowed access to ids
            if (!baseResourceUrn.endsWith(":")) {
                // Text after the last colon is dropped, so "nfrn:network:abc" becomes
                // "nfrn:network:*". The base must contain a colon, or substring(0, -1) throws.
                baseResourceUrn = baseResourceUrn.substring(0, baseResourceUrn.lastIndexOf(":")) + ":";
            }
            String resource = baseResourceUrn + "*";
            if (findList) {
                return GetAllowedResourceIds(resource, action, policies);
            }
            IsAllowed(resource, action, policies);
            return Collections.emptyList();
        }
    }

    /**
     * @param resource the resource of interest.
     * @param action   the action to be performed on the provided resource.
     * @param policies The list of all authentication policies represented by the users's JWT.
     * @return true if the user is permitted to perform the provided action on the given resource.
     */
    public static boolean IsAllowed(final String resource, final String action, final List<Jwt.Policy> policies) {

        Jwt.Policy authorizedPolicy = null;

        boolean authorized = false;
        for (Jwt.Policy p : policies) {

            // A policy with both "nfrn:*" and "*:*" allows everything. "*:*" with narrower
            // resources passes the action check below, and its resources are checked.
            if (p.getResources().contains("nfrn:*") && p.getActions().contains("*:*")) {
                authorizedPolicy = p;
                authorized = true;
                break;
            }

            // The action must contain ":". Otherwise substring(0, -1) throws. "network:read" also
            // accepts the grants "network:*" and "*:*".
            if (p.getActions().contains(action) || p.getActions().contains(action.substring(0, action.indexOf(":")) + ":*")
                    || p.getActions().contains("*:*")) {

                final String regex = getResourceRegex(resource);

                for (String s : p.getResources()) {
                    // Reassigned for each grant resource. Stopping on the first true keeps it true
                    // for the outer break.
                    authorized = checkFullResourcePath(resource, s, regex);
                    if (authorized) {
                        authorizedPolicy = p;
                        break;
                    }
                }
            }
            if (authorized) break;
        }
        // Denial is thrown, never returned, so this method returns only true.
        if (!authorized) {
            log.info("Client's policies do not permit action '{}' on resource '{}'.  Client policies: {}", action, resource, policies);
            throw generateException(resource, action);
        }

        log.trace("Client has policy {}, which allows action '{}' on resource '{}'.", authorizedPolicy, action, resource);
        return authorized;
    }

    /**
     * verify a resource grant path strings matches a fully-qualified resource.
     * <p>
     * The fully qualified resource may include UUIDs or wildcards in the path, but not be wildcarded overall (i.e. "nfrn:*")
     * and the resource grant may include wildcards and UUIDs, of course.
     *
     * @param targetResource the target resource (see {@link io.taltenor.auth.client.midleware.Jwt.Policy#resources})
     * @param policyResource some policy resource that we are testing
     * @param regex          the regex mapping of the target resource to represent ids as wildcards (is passed back so it can be re-used during recursion)
     * @return true if the policy resource matches the target resource or one of its shortened parent paths
     */
    static boolean checkFullResourcePath(String targetResource, String policyResource, String regex) {

        log.trace("checking resource {}, creating test regex from {}, against regex {}", policyResource, targetResource, regex);
        //check to see how deep we are...we want to minimally check the resources:resourceID pair
        final int pieces = StringUtils.countOccurrencesOf(targetResource, ":");
        //if deeper than a bare resources:resourceID path, test all sub trees against any of the grants
        if (pieces > 1) {
            final boolean matchFound = policyResource.matches(regex);
            if (matchFound) {
                return true;
            } else if (pieces > 3) {
                //drop the last resource:resourceID pair
                targetResource = targetResource.substring(0, targetResource.lastIndexOf(":"));
                targetResource = targetResource.substring(0, targetResource.lastIndexOf(":"));
                regex = getResourceRegex(targetResource);
                // check again against the shortened path
                return checkFullResourcePath(targetResource, policyResource, regex);
            } else return false;
        } else return false;
    }

    /**
     * @param resource the resource specification.  Examples: nfrn:domain:network:*  OR  nfrn:*  OR etc.
     * @param action   the action
     * @param policies the list of all policies to check for authorization for the given resource and action combination.
     * @return A list of UUIDs of resources that the policies permit, or an empty list if a wildcard grant allows all of them
     * @throws RuntimeException if no policy is found related to any associated resources.
     */
    public static List<UUID> GetAllowedResourceIds(final String resource, final String action, final List<Jwt.Policy> policies) {
        try {
            // A denial is swallowed here so that specific UUID grants can still be searched. An
            // empty list then means "all ids".
            if (Authorization.IsAllowed(resource, action, policies)) {
                //Authorization is allowed based on the broad policy but we can't determine the UUIDs that are
                //authorized using this approach, so return an empty list, which caller will interpret as if the
                //client has access to all of the IDs for this object.
                log.debug("Client policy contains a wildcard based resource grant, making it not possible to return a list of all granted ids.  Returning an empty list to indicate this condition.");
                return Collections.emptyList();
            }
        } catch (RuntimeException ignored) {
        }

        final String actionWildcard = action.substring(0, action.indexOf(":")) + ":*";

        // As in IsAllowed, a policy with "*:*" actions qualifies here.
        Set<String> resources = policies.stream().filter(p -> p.getActions().contains(action) || p.getActions().contains(actionWildcard) || p.getActions().contains("*:*")).
                map(Jwt.Policy::getResources).flatMap(Collection::stream).collect(Collectors.toSet());

        log.trace("Found {} resources that match. Resources: {}", resources.size(), resources);

        List<UUID> permittedUUIDs = new ArrayList<>();
        for (String r : resources) {
            final String regex = getResourceUUIDRegex(resource);
            // This match is case-sensitive, unlike UuidRegex, so only lower-case hex UUIDs in
            // grants are collected.
            if (regex != null && r.matches(regex)) {
                log.trace("checking if UUID at end of resource: {}", r);
                // A match ends in the UUID pattern, so the last uuidLength (36) characters are
                // taken as the UUID.
                String potentialUUID = r.substring(r.length() - uuidLength);
                try {
                    UUID permittedUUID = UUID.fromString(potentialUUID);
                    permittedUUIDs.add(permittedUUID);
                } catch (IllegalArgumentException e) {
                    log.warn("{} does not end with a UUID, skipping.  This is unexpected but won't affect processing.", r, e);
                }
            }
        }

        // Having no UUIDs is a denial, not an empty result. An empty return is reserved for the
        // wildcard case.
        if (permittedUUIDs.isEmpty()) {
            log.info("Client's policies do not permit action '{}' on resource pattern '{}'.  Client policies: {}", action, resource, policies);
            throw generateException(resource, action);
        }

        log.debug("Found {} UUIDs matching resource pattern {} and action {}", permittedUUIDs.size(), resource, action);

        return permittedUUIDs;
    }

    private static RuntimeException generateException(String resource, String action) {
        log.info("No policy provided allows for this request: (resource: {} | action: {}).", resource, action);
        return new AuthExceptionAdvice.PermissionDeniedException();
    }

    private static String UuidRegexString = "([a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12})";
    private static Pattern UuidRegex =
            Pattern.compile(UuidRegexString, Pattern.CASE_INSENSITIVE);
    private static int uuidLength = UUID.randomUUID().toString().length();

    private static String getResourceUUIDRegex(String resource) {
        String finalRegex = null;
        String resourceRegEx = getResourceRegex(resource);
        log.trace("base search regex = {}", resourceRegEx);
        // Only a target ending in "*" produces a regex. "(nfrn:network:[*])" becomes
        // "(nfrn:network:" plus the UUID pattern, so grants of the form "nfrn:network:<uuid>"
        // match. Other targets get null and match nothing.
        if (resourceRegEx.substring(resourceRegEx.length() - 4).equals("[*])")) {
            resourceRegEx = resourceRegEx.substring(0, resourceRegEx.length() - 4);
            finalRegex = resourceRegEx + UuidRegexString + ")";
        }
        log.trace("finalRegex {}", finalRegex);
        return finalRegex;
    }

    private static String getResourceRegex(String resource) {
        try {
            return cache.get(resource, new Callable<String>() {
                @Override
                public String call() {
                    String resourceFinal = resource;
                    final Matcher matcher = (UuidRegex).matcher(resource);
                    int resourceIndex = 0;
                    while (matcher.find()) {
                        // we got a UUID lets process it
                        final String match = matcher.group(0);
                        log.trace("found UUID match {} "
                                        + "| starts at: {} and ends at: {} "
                                        + "| value {} ",
                                resourceIndex, matcher.start(), matcher.end(),
                                matcher.group());

                        if (match.length() == uuidLength) {
                            // Turns each UUID into a group that matches either that UUID or a
                            // literal "*". For "nfrn:network:<uuid>" the final regex is
                            // "(nfrn:network:)(<uuid>|[*])", so the grants "nfrn:network:<uuid>"
                            // and "nfrn:network:*" both match.
                            resourceFinal = resourceFinal.replaceAll(match, ")(" + match + "|*)(");
                        }

                        resourceIndex++;
                        log.trace("tempo resource is {}", resourceFinal);
                    }
                    // When a UUID ends the resource, the replacement leaves a trailing "(" that
                    // has to be removed before the groups are closed.
                    if (resourceFinal.substring(resourceFinal.length() - 1).equals("(")) {
                        resourceFinal = resourceFinal.substring(0, resourceFinal.length() - 1);
                    }
                    // Each literal "*" becomes the class "[*]", so a wildcard in the target
                    // matches only a "*" in a grant, not any text. For "nfrn:network:*" this gives
                    // "(nfrn:network:[*])".
                    resourceFinal = "(" + resourceFinal.replaceAll("[*]", "[*]");
                    if (!resourceFinal.substring(resourceFinal.length() - 1).equals(")")) {
                        resourceFinal = resourceFinal + ")";
                    }

                    log.trace("resource regex {}", resourceFinal);
                    return resourceFinal;
                }
            });
        } catch (ExecutionException e) {
            log.error("Exception interacting with cache for resource regex.", e.getMessage());
            return "";
        }
    }

}
