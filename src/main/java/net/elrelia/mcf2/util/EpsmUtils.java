package net.elrelia.mcf2.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.xml.bind.JAXBElement;

import net.elrelia.epsm_basetypes_001.InputData;
import net.elrelia.epsm_basetypes_001.ProviderService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utilities for EpsmServices.
 *
 */
public abstract class EpsmUtils {

  private static final Log log = LogFactory.getLog(ReflectionUtils.class);

  /**
   * Create an Epsm jaxb element.
   *
   * @param clazz     The concrete class
   * @param input     The input data for the request
   * @return The jaxb element using the ObjectFactory{@link #createEpsmJAXBElement(Class, InputData, String)}
   */
  public static JAXBElement<? extends ProviderService> createEpsmJAXBElement(Class<? extends ProviderService> clazz, InputData input) {
    // Callers that give no version get 001.
    return createEpsmJAXBElement(clazz, input, "001");
  }

  /**
   * Create an Epsm jaxb element with version using ClassLoader for ObjectFactory.
   *
   * @param providerServiceClass     The concrete class
   * @param inputData     The input data for the request
   * @param version  The version
   * @return The jaxb element using the ObjectFactory{@link #createEpsmJAXBElement(Class, InputData, String, Class)},
   *         or null if the ObjectFactory class is not found
   * @see #createEpsmJAXBElement(Class, InputData, String, Class)
   */
  public static JAXBElement<? extends ProviderService> createEpsmJAXBElement(Class<? extends ProviderService> providerServiceClass, InputData inputData,
                                                                   String version) throws IllegalArgumentException {
    if (providerServiceClass == null) {
      throw new IllegalArgumentException("ProviderServiceClass is null");
    }
    try {
      // The ObjectFactory must sit in the same package as the provider class, e.g. a.b.Foo looks
      // up a.b.ObjectFactory. If it is missing, the failure is logged and null is returned, so
      // callers must handle null.
      Class<?> objectFactoryClass = Class.forName(providerServiceClass.getPackage().getName() + ".ObjectFactory");
      return createEpsmJAXBElement(providerServiceClass, inputData,
                                   version, objectFactoryClass);
    } catch (ClassNotFoundException ex) {
      log.warn("createEpsmJAXBElement failed: " + ex);
    }
    return null;
  }

  /**
   * Create an Epsm jaxb element with version using a given ObjectFactory.
   *
   * @param providerServiceClass     The concrete class
   * @param inputData     The input data for the request
   * @param version  The version
   * @param objectFactoryClass  The ObjectFactory class
   * @return The jaxb element using "[ObjectFactory]".create[Classname]([providerService]), or null on reflection failure
   */
  @SuppressWarnings("unchecked")
  public static JAXBElement<? extends ProviderService> createEpsmJAXBElement(Class<? extends ProviderService> providerServiceClass, InputData inputData,
                                                                   String version, Class<?> objectFactoryClass) throws IllegalArgumentException {
    // Null arguments throw; every failure below returns null instead.
    if (providerServiceClass == null) {
      throw new IllegalArgumentException("ProviderServiceClass is null");
    }
    if (inputData == null) {
      throw new IllegalArgumentException("InputData is null");
    }
    if (version == null) {
      throw new IllegalArgumentException("Version is null");
    }
    if (objectFactoryClass == null) {
      throw new IllegalArgumentException("ObjectFactoryClass is null");
    }
    
    try {
      // Both classes need an accessible no-argument constructor.
      Object of = objectFactoryClass.newInstance();
      ProviderService providerService = providerServiceClass.newInstance();
      providerService.setVersion(version);

      // The setter comes from the runtime class of inputData: an instance of FooInput needs a
      // public setFooInput(FooInput). getMethod matches the exact parameter type, so a setter
      // taking a supertype is not found.
      Method setInput = providerServiceClass.getMethod("set" + inputData.getClass().getSimpleName(), inputData.getClass());
      setInput.invoke(providerService, inputData);

      // The factory method is "create" plus the provider class's simple name, e.g.
      // createGetFoo(GetFoo).
      Method createJaxb = objectFactoryClass.getMethod("create" + providerServiceClass.getSimpleName(), providerServiceClass);
      return (JAXBElement<ProviderService>) createJaxb.invoke(of, providerService);
    } catch (NoSuchMethodException ex) {
      log.warn("createEpsmJAXBElement failed: " + ex);
    } catch (InstantiationException ex) {
      log.warn("createEpsmJAXBElement failed: " + ex);
    } catch (IllegalAccessException ex) {
      log.warn("createEpsmJAXBElement failed: " + ex);
    } catch (InvocationTargetException ex) {
      log.warn("createEpsmJAXBElement failed: " + ex);
    }
    return null;
  }

}
