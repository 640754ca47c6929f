// Stands in for the Bitbucket host's API type com.atlassian.soy.renderer.SoyTemplateRenderer.
package com.atlassian.soy.renderer;

import java.util.Map;

/**
 * Renders Closure (soy) templates shipped in a plug-in's web-resource module; failures are
 * unchecked.
 */
public interface SoyTemplateRenderer {

    void render(Appendable appendable, String completeModuleKey, String templateName, Map<String, Object> data);
}
