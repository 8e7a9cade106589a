package com.torneno.rdbms.datasource;

import com.torneno.object.AppianObjectEntityService;

/**
 * The service of the data sources that data stores connect to, as design objects.
 */
public interface DataSourceService extends AppianObjectEntityService {
}
