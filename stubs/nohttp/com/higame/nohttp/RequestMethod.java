// Stand-in for the NoHttp library: only what U8HttpUtils calls.
package com.higame.nohttp;

public enum RequestMethod {
    GET, POST
}
