/*
 * Names each JSON claim that MockAuthEntityResolver.buildTokenClaims writes, one constant per
 * grant kind, and maps between constants and their claim strings.
 */
package io.taltenor.auth.domainv2;

public enum TalteNorTokenClaim {
    PublicGrants("grants-public"),
    SuperUserGrants("grants-super"),
    ActionGrants("grants-action"),
    CustomRoleGrants("grants-custom"),
    StandardRoleGrants("grants-standard");

    private final String name;

    TalteNorTokenClaim(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns null rather than throwing for an unknown or null name.
     */
    public static TalteNorTokenClaim convert(String name) {
        for(TalteNorTokenClaim claim : TalteNorTokenClaim.values()) {
            if(claim.getName().equals(name)) {
                return claim;
            }
        }
        return null;
    }
}
