/*
 * Read-only view of the client connection settings: controller address, endpoint paths, login
 * parameter names, credentials or X.509 material, and a logging switch, all fixed by ClientConfig
 * at construction.
 */
package com.lanvovel.client.cofig;

import java.net.URI;

public interface IClientConfig {
    
    URI getControllerUri();
    
    String getAboutPath();
    
    int getRestApiVersion();
    
    String getLoginPath();
    
    String getLogoutPath();
    
    String getLoginPage();
    
    boolean isLoginRequired();
    
    String getUserNameParam();
    
    String getPasswordParam();
    
    String getUserName();
    
    String getPassword();
    
    X509Configuration getX509Config();
    
    X509Configuration getX509TrustConfig();
    
    boolean isEnableClientLogging();
}
