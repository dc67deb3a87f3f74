/*
 * Maps a version string to one of two XSLT versions and holds the element prototypes found by the
 * service loader for each version: 1.0 keeps those whose getXslVersion is 1.0, and 2.0 keeps all
 * of them.
 */
package de.lanritro.xslteditor.core.model.xslt;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public enum XslVersion {
   ONE_POINT_ZERO, TWO_POINT_ZERO;

   static{
      // Runs once both constants exist, so postConstruct can compare against ONE_POINT_ZERO.
      for(XslVersion version : values()){
         version.postConstruct();
      }
   }

   List<XslElement> elements;

   public static XslVersion getXSLVersion(String version){
      if("2.0".equals(version)){
         return TWO_POINT_ZERO;
      }
      return ONE_POINT_ZERO;
   }

   private void postConstruct(){
      if(this.equals(ONE_POINT_ZERO)){
         this.elements = Collections.unmodifiableList(XslElement.getAllElements().stream().filter(e -> e.getXslVersion().equals(ONE_POINT_ZERO)).collect(Collectors.toList()));
      }
      else{
         this.elements = XslElement.getAllElements();
      }
   }

   public List<XslElement> getListOfElementsForVersion(){
      return this.elements;
   }

}
