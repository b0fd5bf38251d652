package com.norvelin.skysafari;

/**
 * Wi-Fi access point settings of a SkyQ Link / SkyPortal module, filled by
 * Telescope.examineSkyQLinkAPMode. dhcp_mode 1 means DHCP client; security 0 none, 1 WEP, 3 WPA.
 */
public class SkyQLinkAPConfig
{
    public int dhcp_mode;
    public int security;
    public String ssid;
    public String pass;
    public String ip_addr;
    public String netmask;
    public String gateway;
}
