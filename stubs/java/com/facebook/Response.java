// Stand-in for the Facebook SDK's Response: the outcome of a Graph request made through the sign-in stand-in.
package com.facebook;

public class Response {
    Response() {
    }
}
