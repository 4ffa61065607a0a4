/*
 * Pairs one program's CloudPath metadata with the user's entitlement so both travel as one value.
 */
package com.cylara.news.tve

import com.cylara.cpc.core.entitledmetadata.CloudPathProgramMetadata
import com.cylara.cpc.core.entitledmetadata.CloudPathUserEntitlement

class ProgramInfo(
    val programMetadata: CloudPathProgramMetadata,
    val userEntitlement: CloudPathUserEntitlement
)
