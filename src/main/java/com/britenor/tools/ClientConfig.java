package com.britenor.tools;

//远端的client config
public class ClientConfig {
    public long dll_version;
}
