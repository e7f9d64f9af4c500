package com.atlassian.spring.container;

import org.springframework.beans.factory.BeanFactory;

/** Stand-in for the host's static access to its components; the host hands in its bean factory. */
public class ContainerManager {
  private static volatile BeanFactory beanFactory;

  public static void setBeanFactory(BeanFactory factory) {
    beanFactory = factory;
  }

  public static Object getComponent(String name) {
    return beanFactory != null && beanFactory.containsBean(name) ? beanFactory.getBean(name) : null;
  }
}
