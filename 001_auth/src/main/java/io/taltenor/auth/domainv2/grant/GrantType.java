/*
 * Enumerates the kinds of grant, each tied to the class of its privilege source.
 * Grant.computeTitle passes that class to the title service, and GrantService requires exactly one
 * GrantSource per constant.
 */
package io.taltenor.auth.domainv2.grant;

import io.taltenor.auth.domainv2.customrole.CustomRole;
import io.taltenor.auth.domainv2.identityresourceaction.IdentityResourceAction;
import io.taltenor.auth.domainv2.publicgrant.PublicGrant;
import io.taltenor.auth.domainv2.superuser.SuperUser;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum GrantType {
    
    CustomRole(CustomRole.class), 
    IdentityResourceAction(IdentityResourceAction.class), 
    PublicGrant(PublicGrant.class), 
    SuperUser(SuperUser.class);
    
    @Getter private final Class<?> privilegeSourceClass;
}
