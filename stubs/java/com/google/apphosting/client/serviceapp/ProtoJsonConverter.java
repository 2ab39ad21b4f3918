// Stand-in for the serviceapp host's JSON converter: the type only, as no service here has one.
package com.google.apphosting.client.serviceapp;

public interface ProtoJsonConverter {}
