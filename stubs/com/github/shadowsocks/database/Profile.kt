/*
 * Stand-in for the VPN engine's server profile (the engine is not served here): the server's shown
 * name (level), its details (levelInfo) and whether it is special (levelItem).
 */
package com.github.shadowsocks.database

class Profile {
    private var level = ""
    private var levelInfo = ""
    private var levelItem = false

    fun R(level: String) {
        this.level = level
    }

    fun L(levelInfo: String) {
        this.levelInfo = levelInfo
    }

    fun Z(levelItem: Boolean) {
        this.levelItem = levelItem
    }

    fun v() = level
    fun h() = levelInfo
    fun D() = levelItem
}

typealias e_2 = Profile
