/* Stand-in for the Facebook SDK (not rebuilt): the answer to a Graph request. */
package com.facebook;

public final class GraphResponse {
	GraphResponse() {
	}
}
