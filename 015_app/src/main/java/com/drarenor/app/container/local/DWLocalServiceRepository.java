/*
 * Binds the abstract service repository to DWHeader descriptors and adds no behaviour of its own.
 */
package com.drarenor.app.container.local;

import com.drarenor.app.container.DWAbstractServiceRepository;
import com.drarenor.app.container.DWHeader;

public class DWLocalServiceRepository extends DWAbstractServiceRepository<DWHeader>
{

}
