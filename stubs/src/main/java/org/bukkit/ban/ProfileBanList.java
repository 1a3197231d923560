// Stand-in for the Paper/Bukkit server API (org.bukkit.ban.ProfileBanList): called members only.
package org.bukkit.ban;

import org.bukkit.BanList;
import org.bukkit.profile.PlayerProfile;

/** Bans by profile; entries match on the profile's unique id. */
public interface ProfileBanList extends BanList<PlayerProfile> {
}
