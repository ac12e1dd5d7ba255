// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws;

public class ResponseMetadata {
}
