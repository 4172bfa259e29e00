/*
 * Bundles a JSON string with a ServerShowcaseInfo as a value-compared data class.
 */
package yo.lib.model.landscape.api

import yo.lib.model.landscape.api.model.ServerShowcaseInfo

data class ShowcaseResponseWrapper(val json: String, val showcase: ServerShowcaseInfo)
