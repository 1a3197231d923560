// Stand-in for the Paper server API (io.papermc.paper.ban.BanListType): called members only.
package io.papermc.paper.ban;

import org.bukkit.ban.ProfileBanList;

public final class BanListType<T> {

    public static final BanListType<ProfileBanList> PROFILE = new BanListType<>();

    private BanListType() {
    }
}
