/*
 * Stand-in for the VPN engine's server profile (the engine is not served here): the server's shown
 * name (level), its details (levelInfo) and whether it is special (levelItem).
 */
package com.github.shadowsocks.database

class Profile {
    var level = ""
    var levelInfo = ""
    var levelItem = false
}
