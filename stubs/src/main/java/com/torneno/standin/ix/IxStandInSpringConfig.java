/*
 * Stand-in configuration for the import/export engine, the binding service and the
 * object-relationship index, and for the server's key store.
 */
package com.torneno.standin.ix;

import com.torneno.common.crypto.KeyStoreConfig;
import com.torneno.ix.IxFolder;
import com.torneno.ix.TransportEngine;
import com.torneno.ix.analysis.index.ObjectRelationshipsService;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.services.spring.ServiceContextProvider;

import java.io.File;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The import/export engine stand-ins; packages' files go to the folder of the setting "ix.dir".
 */
@Configuration
public class IxStandInSpringConfig {
  @Autowired(required = false)
  @Qualifier("settings")
  private Properties settings;

  @Bean
  IxEngines ixEngines(ServiceContextProvider serviceContextProvider) {
    return new IxEngines(serviceContextProvider);
  }

  @Bean
  public BinderFacade binderFacade(IxEngines ixEngines) {
    return new IxBinder(ixEngines);
  }

  @Bean
  public ObjectRelationshipsService objectRelationshipsService(IxEngines ixEngines) {
    return new IxRelationships(ixEngines);
  }

  @Bean
  public TransportEngine transportEngine(IxEngines ixEngines, BinderFacade binderFacade, IxFolder ixFolder) {
    String dir = new File(System.getProperty("java.io.tmpdir"), "torneno-ix").getPath();
    return new IxTransportEngine(ixEngines, binderFacade, ixFolder,
      new File(settings == null ? dir : settings.getProperty("ix.dir", dir)));
  }

  @Bean
  public KeyStoreConfig keyStoreConfig() {
    return new KeyStoreConfig();
  }
}
