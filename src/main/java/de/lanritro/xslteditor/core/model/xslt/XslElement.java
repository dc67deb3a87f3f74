package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.common.CommonActivator;
import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.model.AttributeType;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.DefaultDeclaration;
import de.lanritro.xslteditor.core.model.EvaluableNode;
import de.lanritro.xslteditor.core.model.InternalAttribute;
import de.lanritro.xslteditor.core.model.RegexQuantifier;
import de.lanritro.xslteditor.core.model.ViewAs;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xpath.NamespaceContext;
import de.lanritro.xslteditor.core.model.xpath.XEXPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.jaxen.Context;
import org.jaxen.JaxenException;
import org.jaxen.expr.LocationPath;

/**
 * Base class for all XSL elements
 */
public abstract class XslElement extends de.lanritro.xslteditor.core.model.xml.Element implements EvaluableNode {
   /**
    * Holds a parsed XPath only for attributes whose last value parsed. A failed parse removes the
    * entry, so getXPaths never returns a parse of older text.
    */
   private Map<QName, XEXPath> xpaths = new HashMap<>();

   /**
    * currentNodeList is the result of an XPath of type: Nodelist. when indicating
    * a parent node whether its matching the child nodes the parent expression only
    * evaluates to true if: every(Object result : currentNodeList){ if(result instanceof Node).
    * BEWARE: results which are not of type node like if(true){"TRUE"}else{"FALSE"} are not relevant here
    */
   protected ArrayList<Node> currentNodeList = new ArrayList<>();

   /**
    * predicateList contains the state whether a predicate was defined in the XPath Expression.
    * index of element is equal to the index of node in currentNodeList
    */
   protected ArrayList<Boolean> predicateList = new ArrayList<>();

   /**
    * One field shared by all XPath attributes, so it reflects the last setXPath call only. A null
    * value means that call parsed.
    */
   protected String errorMessage = CommonMessages.XPathValidator_EmptyXPathExpression;
   protected String warningMessage;

   /**
    * Declared attributes of this element. Hides the QName array of the xml Element.
    */
   protected List<InternalAttribute> internalAtts = new ArrayList<>();

   /**
    * Filled once when the class is initialised. XslVersion's static block reads it, so later
    * provider changes are not seen.
    */
   private static List<XslElement> allElements = allElements();

   /**
    * ServiceLoader creates one instance of each provider registered for XslElement. The result is
    * read-only.
    */
   private static List<XslElement> allElements(){
      List<XslElement> temp = new ArrayList<>();
      ServiceLoader<XslElement> serviceLoader = ServiceLoader.load(XslElement.class);
      serviceLoader.forEach(n -> temp.add(n));
      return Collections.unmodifiableList(temp);
   }

   protected XslElement(QName name, Iterator<?> namespaces){
      super(name, namespaces);
   }

   public XEXPath getXPath(QName name){
      return this.xpaths.get(name);
   }

   /**
    * Expression and pattern attributes go through setXPath so the attribute text and its parsed
    * XPath stay in step. Other attributes are stored as plain text. Passing false for evaluate
    * skips evaluation, as initInternalAttributes does.
    */
   public void setAttribute(QName attributeName, String value, boolean evaluate){
      if(getAttributeNamesForXPaths().contains(attributeName)){
         setXPath(attributeName, value);
      }
      else{
         setAttributeValue(attributeName, value);
      }
      if(evaluate){
         evaluate();
      }
   }

   /**
    * setXpath internally creates an xpath object so we dont need to parse xpath in every validation step
    */
   protected void setXPath(QName attributeName, String xpathAsString){
      // mark sure that we create the XPATH Object after the attribute value changes (invariant, equivalence)
      if(xpathAsString == null){
         // Through setAttributeValue, the empty string removes the attribute rather than storing
         // an empty value.
         setAttributeValue(attributeName, "");
         xpaths.remove(attributeName);
         errorMessage = CommonMessages.XPathValidator_EmptyXPathExpression;
      }
      else{
         setAttributeValue(attributeName, xpathAsString);
         try{
            XEXPath xpath = new XEXPath(xpathAsString);
            xpaths.put(attributeName, xpath);
            errorMessage = null;
         }
         catch(JaxenException e){
            // Dropping the entry keeps evaluate from running an expression that no longer matches
            // the attribute text.
            xpaths.remove(attributeName);
            // An empty string is not null, so it reaches the parser. A parser message of exactly
            // "Unexpected ''" is reported as the empty-expression message.
            errorMessage = e.getMessage().equals("Unexpected ''") ? CommonMessages.XPathValidator_EmptyXPathExpression : e.getMessage();
         }
      }
   }

   /**
    * removes an attribute if value is null or empty or set the value
    * 
    * @param attributeName
    * @param value
    */
   public void setAttributeValue(QName attributeName, String value){
      // An empty value is never stored; the attribute disappears instead.
      if(value == null || value.isEmpty()){
         removeAttribute(attributeName);
      }
      else{
         de.lanritro.xslteditor.core.model.xml.Attribute attribute = getAttribute(attributeName);
         if(attribute != null){
            attribute.setValue(value);
         }
         else{
            // if the user removes the attributevalue this mechanism will complete the attribute
            de.lanritro.xslteditor.core.model.xml.Attribute newAttribute = new de.lanritro.xslteditor.core.model.xml.Attribute(attributeName, value);
            // A new attribute is placed after the existing ones.
            appendAttribute(newAttribute);
         }
      }
   }

   @Override
   protected void initInternalAttributes(){
      // Replays each stored attribute that is declared in internalAtts through setAttribute, so
      // expression attributes get parsed. Evaluation is left out here.
      for(int i = 0; i < this.attributes.size(); i++){
         de.lanritro.xslteditor.core.model.xml.Attribute attribute = this.attributes.get(i);
         // find the internal Attribute
         internalAtts.stream().filter(n -> n.getName().equals(attribute.getName())).forEach(a -> setAttribute(a.getName(), attribute.getValue(), false));
      }
   }

   /**
    * An attribute is internal if this element declares an attribute of that name.
    */
   @Override
   public boolean isInternalAttribute(de.lanritro.xslteditor.core.model.xml.Attribute attribute){
      return internalAtts.stream().anyMatch(n -> n.getName().equals(attribute.getName()));
   }

   @Override
   public Collection<XEXPath> getXPaths(){
      return Collections.unmodifiableCollection(xpaths.values());
   }

   @Override
   public boolean isEvaluable(){
      // True when any declared attribute is an expression or pattern, whether or not it is set.
      return internalAtts.stream().filter(n -> isEvaluableAttribute(n)).findAny().isPresent();
   }

   /**
    * evaluates the XPaths of this element against the current nodes of the parent
    * context, fills currentNodeList and predicateList and then evaluates the
    * evaluable children
    */
   @Override
   public void evaluate(){
      // Both lists are cleared and filled together so that index i in predicateList always
      // describes node i.
      currentNodeList.clear();
      predicateList.clear();

      for(XEXPath xpath : getXPaths()){
         if(xpath != null){
            // Without a parent context both lists stay empty, but children are still evaluated.
            if(getParentContext() != null){
               xpath.setNamespaceContext(new NamespaceContext(this));

               for(Node currentNode : getParentContext().getCurrentNodeList()){

                  for(LocationPath locationPath : xpath.getLocations()){
                     try{
                        Context context = xpath.getContext(currentNode);

                        List<?> result = (List<?>) locationPath.evaluate(context);

                        for(Object obj : result){
                           // A node found by several context nodes, locations or XPaths is kept
                           // once. Its first occurrence decides the predicate flag.
                           if(!currentNodeList.contains(obj)){
                              currentNodeList.add((Node) obj);
                              if(hasPredicate(locationPath)){
                                 predicateList.add(true);
                              }
                              else{
                                 predicateList.add(false);
                              }
                           }
                        }
                     }
                     catch(JaxenException e){
                        // log exception
                        CommonActivator.logException(e);
                     }
                  }
               }
            }
         }

      }
      // Runs last, so any child that reads this element's node list sees the finished result.
      for(EvaluableNode eval : ViewAs.evaluableChildren(this)){
         eval.evaluate();
      }
   }

   @Override
   public String getWarningMessage(){
      // Recomputed on every call. A missing required attribute overrides the match warning. If
      // several are missing, the last one in internalAtts is reported.
      if(isMatchingNodes()){
         warningMessage = null;
      }
      else{
         warningMessage = CommonMessages.Marker_warning;
      }
      for(InternalAttribute internal : internalAtts){
         if(internal.getDeclaration().equals(DefaultDeclaration.REQUIRED)){
            boolean check = true;
            for(de.lanritro.xslteditor.core.model.xml.Attribute att : getAttributes()){
               if(internal.getName().equals(att.getName())){
                  check = false;
               }
            }
            if(check){
               warningMessage = "Required attribute " + internal.getName() + " is missing";
            }
         }
      }
      return warningMessage;
   }

   @Override
   public String getErrorMessage(){
      return errorMessage;
   }

   @Override
   public List<Boolean> getPredicateList(){
      return predicateList;
   }

   @Override
   public List<Node> getCurrentNodeList(){
      return currentNodeList;
   }

   /**
    * These are the attributes that setAttribute sends through setXPath.
    */
   public List<QName> getAttributeNamesForXPaths(){
      return internalAtts.stream().filter(n -> isEvaluableAttribute(n)).map(n -> n.getName()).collect(Collectors.toList());
   }

   private boolean isEvaluableAttribute(InternalAttribute att){
      if(att.getType() == AttributeType.EXPRESSION || att.getType() == AttributeType.PATTERN){
         return true;
      }
      return false;
   }

   /**
    * delegates to {@link #getListOfPossibleXslElements()}.
    * 
    * @return list of possible child elements
    */
   public Map<QName, RegexQuantifier> getListOfPossibleChildElements(){
      // Same result for every element, since it comes from the static list.
      return getListOfPossibleXslElements();
   }

   /**
    * @return the internalAtts
    */
   public List<InternalAttribute> getInternalAtts(){
      return internalAtts;
   }

   /**
    * @return a list of all possible child elements for an XSL element
    */
   public static Map<QName, RegexQuantifier> getListOfPossibleXslElements(){
      // A new mutable map on each call. Every listed element may occur any number of times.
      Map<QName, RegexQuantifier> possibleElements = new HashMap<>();
      possibleElements.put(Constants.XSL_ANALYZE_STRING, RegexQuantifier.ZERO_OR_MANY);
      possibleElements.put(Constants.XSL_APPLY_IMPORTS, RegexQuantifier.ZERO_OR_MANY);
      possibleElements.put(Constants.XSL_APPLY_TEMPLATES, RegexQuantifier.ZERO_OR_MANY);
      possibleElements.put(Constants.XSL_ATTRIBUTE, RegexQuantifier.ZERO_OR_MANY);
      possibleElements.put(Constants.XSL_CALL_TEMPLATE, RegexQuantifier.ZERO_OR_MANY);
      possibleElements.put(Constants.XSL_CHOOSE, RegexQuantifier.ZERO_OR_MANY);
      possibleElements.put(Constants.XSL_COMMENT, RegexQuantifier.ZERO_OR_MANY);
      possibleElements.put(Constants.XSL_COPY, RegexQuantifier.ZERO_OR_MANY);
      possibleElements.put(Constants.XSL_COPYOF, RegexQuantifier.ZERO_OR_MANY);
      possibleElements.put(Constants.XSL_DOCUMENT, RegexQuantifier.ZERO_OR_MANY);
      possibleElements.put(Constants.XSL_ELEMENT, RegexQuantifier.ZERO_OR_MANY);
      possibleElements.put(Constants.XSL_FALLBACK, RegexQuantifier.ZERO_OR_MANY);
      possibleElements.put(Constants.XSL_FOR_EACH, RegexQuantifier.ZERO_OR_MANY);
      possibleElements.put(Constants.XSL_FOR_EACH_GROUP, RegexQuantifier.ZERO_OR_MANY);
      possibleElements.put(Constants.XSL_IF, RegexQuantifier.ZERO_OR_MANY);
      possibleElements.put(Constants.XSL_MESSAGE, RegexQuantifier.ZERO_OR_MANY);
      possibleElements.put(Constants.XSL_NAMESPACE, RegexQuantifier.ZERO_OR_MANY);
      possibleElements.put(Constants.XSL_NEXT_MATCH, RegexQuantifier.ZERO_OR_MANY);
      possibleElements.put(Constants.XSL_NUMBER, RegexQuantifier.ZERO_OR_MANY);
      possibleElements.put(Constants.XSL_PERFORM_SORT, RegexQuantifier.ZERO_OR_MANY);
      possibleElements.put(Constants.XSL_PROCESSING_INSTRUCTION, RegexQuantifier.ZERO_OR_MANY);
      possibleElements.put(Constants.XSL_RESULT_DOCUMENT, RegexQuantifier.ZERO_OR_MANY);
      possibleElements.put(Constants.XSL_SEQUENCE, RegexQuantifier.ZERO_OR_MANY);
      possibleElements.put(Constants.XSL_TEXT, RegexQuantifier.ZERO_OR_MANY);
      possibleElements.put(Constants.XSL_VALUE_OF, RegexQuantifier.ZERO_OR_MANY);
      possibleElements.put(Constants.XSL_VARIABLE, RegexQuantifier.ZERO_OR_MANY);
      return possibleElements;
   }

   public XslVersion getXslVersion(){
      // Elements not overriding this count as 1.0, which puts them in both version lists.
      return XslVersion.ONE_POINT_ZERO;
   }

   public static List<XslElement> getAllElements(){
      return allElements;
   }

}
