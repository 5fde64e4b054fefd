/* Stand-in for the Introscope agent's API: written from this project's callers (see README). */
package com.wily.util.properties;

import java.util.Properties;

/** The parameters that the directives set on a tracer. */
public class AttributeListing extends Properties {
}
