// Stands in for the host's wiring of the user and group directory, the signed-in user's contexts
// and the portal pages: their beans, and their entries in the ServiceLocator.
package com.torneno.standin.directory;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.personalization.ExtendedUserProfileService;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.user.service.UserService;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.personalization.GroupTypeService;
import com.torneno.suiteapi.portal.PageService;

import java.io.IOException;
import java.util.Locale;
import java.util.Properties;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The directory, group and page stand-ins. The ServiceLocator gives each service bound to the
 * user of the service context asked with; the beans act as the user the current thread runs as.
 */
@Configuration
public class DirectoryStandInSpringConfig {

  @Bean
  public Directory directory(@Qualifier("settings") Properties settings) {
    return new Directory(settings);
  }

  /**
   * The directory to sign users in with (SpringSecurityContextHelper.signIn).
   */
  @Bean
  public Function<String, SecurityContext> userDirectory(Directory directory) {
    return directory::securityContext;
  }

  @Bean
  public UserService userService(Directory directory) {
    return directory.getUsers();
  }

  /**
   * The current user's context, with group memberships as they are now.
   */
  @Bean
  public SecurityContextProvider securityContextProvider(Directory directory) {
    return new SecurityContextProvider() {
      @Override
      public SecurityContext get() {
        return directory.actor(null);
      }
    };
  }

  /**
   * The current user's service context; the administrator's while nobody is signed in.
   */
  @Bean
  public ServiceContextProvider serviceContextProvider(Directory directory) {
    return () -> new ServiceContext(directory.actor(null).getName(), Locale.getDefault());
  }

  @Bean
  public GroupDirectoryService groupDirectoryService(Directory directory) {
    Function<ServiceContext, GroupDirectoryService> bound =
        sc -> new GroupDirectoryService(directory, () -> directory.actor(sc.getName()));
    ServiceLocator.register("personalization-extended-group-service", bound);
    ServiceLocator.register(ExtendedGroupService.class, bound);
    ServiceLocator.register(GroupService.class, bound);
    ServiceLocator.register(GroupTypeService.class, bound);
    ServiceLocator.register(ExtendedUserProfileService.class,
        sc -> (ExtendedUserProfileService) () -> directory.actor(sc.getName()).isSysAdmin());
    return new GroupDirectoryService(directory, () -> directory.actor(null));
  }

  @Bean
  public PortalPageService portalPageService(@Qualifier("settings") Properties settings, Directory directory) throws IOException {
    PortalPageService pages = new PortalPageService(settings, () -> directory.actor(null));
    ServiceLocator.register("extended-portal-page-service", sc -> pages);
    ServiceLocator.register(PageService.class, sc -> pages);
    return pages;
  }
}
