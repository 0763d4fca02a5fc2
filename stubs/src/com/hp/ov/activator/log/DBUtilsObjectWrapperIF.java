/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.log;

public interface DBUtilsObjectWrapperIF {
}
