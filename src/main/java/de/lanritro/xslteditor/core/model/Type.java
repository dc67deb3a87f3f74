/*
 * Classifies editor model nodes into a fixed set of kinds and gives each kind an icon and a
 * display label; a node can be given either as an instance or as its Class. Each constant stores
 * an id that is either a Class, matched by exact equality, or a Detector, which applies its own
 * test. getInstance scans the constants in declaration order, returns the first match, and falls
 * back to UNKNOWN. The varargs overload runs that lookup, then keeps a non-basic result only when
 * the caller lists its class, and otherwise maps Element subclasses to ELEMENT.
 */
package de.lanritro.xslteditor.core.model;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.img.XSLTEditorIcon;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Comment;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.ProcessingInstruction;
import de.lanritro.xslteditor.core.model.xml.Text;
import de.lanritro.xslteditor.core.model.xslt.AnalyzeString;
import de.lanritro.xslteditor.core.model.xslt.ApplyImports;
import de.lanritro.xslteditor.core.model.xslt.ApplyTemplates;
import de.lanritro.xslteditor.core.model.xslt.AttributeSet;
import de.lanritro.xslteditor.core.model.xslt.CallTemplate;
import de.lanritro.xslteditor.core.model.xslt.CharacterMap;
import de.lanritro.xslteditor.core.model.xslt.Choose;
import de.lanritro.xslteditor.core.model.xslt.Copy;
import de.lanritro.xslteditor.core.model.xslt.CopyOf;
import de.lanritro.xslteditor.core.model.xslt.DecimalFormat;
import de.lanritro.xslteditor.core.model.xslt.Document;
import de.lanritro.xslteditor.core.model.xslt.Fallback;
import de.lanritro.xslteditor.core.model.xslt.ForEach;
import de.lanritro.xslteditor.core.model.xslt.ForEachGroup;
import de.lanritro.xslteditor.core.model.xslt.Function;
import de.lanritro.xslteditor.core.model.xslt.If;
import de.lanritro.xslteditor.core.model.xslt.Import;
import de.lanritro.xslteditor.core.model.xslt.ImportSchema;
import de.lanritro.xslteditor.core.model.xslt.Include;
import de.lanritro.xslteditor.core.model.xslt.Key;
import de.lanritro.xslteditor.core.model.xslt.MatchingSubstring;
import de.lanritro.xslteditor.core.model.xslt.Message;
import de.lanritro.xslteditor.core.model.xslt.NamespaceAlias;
import de.lanritro.xslteditor.core.model.xslt.NextMatch;
import de.lanritro.xslteditor.core.model.xslt.NonMatchingSubstring;
import de.lanritro.xslteditor.core.model.xslt.Otherwise;
import de.lanritro.xslteditor.core.model.xslt.Output;
import de.lanritro.xslteditor.core.model.xslt.OutputCharacter;
import de.lanritro.xslteditor.core.model.xslt.Param;
import de.lanritro.xslteditor.core.model.xslt.PerformSort;
import de.lanritro.xslteditor.core.model.xslt.PreserveSpace;
import de.lanritro.xslteditor.core.model.xslt.ResultDocument;
import de.lanritro.xslteditor.core.model.xslt.Sequence;
import de.lanritro.xslteditor.core.model.xslt.Sort;
import de.lanritro.xslteditor.core.model.xslt.StripSpace;
import de.lanritro.xslteditor.core.model.xslt.Stylesheet;
import de.lanritro.xslteditor.core.model.xslt.Template;
import de.lanritro.xslteditor.core.model.xslt.Transform;
import de.lanritro.xslteditor.core.model.xslt.ValueOf;
import de.lanritro.xslteditor.core.model.xslt.Variable;
import de.lanritro.xslteditor.core.model.xslt.When;
import de.lanritro.xslteditor.core.model.xslt.WithParam;

public enum Type {
	/**
	 * UNKNOWN comes first and its id is Object.class, so it matches a plain Object or Object.class
	 * itself. It is also the result when nothing else matches. Its icon and label are null, so
	 * getIcon and getLabel return null for it.
	 */
	UNKNOWN(Object.class, null, null), 
	/**
	 * A Class argument matches only Attribute.class itself, and because ATTRIBUTE precedes
	 * VIRTUAL_ATTRIBUTE, looking up Attribute.class yields ATTRIBUTE. An instance matches only
	 * when its exact runtime class is Attribute and it is not virtual, so a subclass instance
	 * never matches here.
	 */
	ATTRIBUTE(
		new Detector() {
			public boolean isInstance(Object obj) {
				if (obj instanceof Class) {
					return obj.equals(Attribute.class);
				}
				else if (obj.getClass().equals(Attribute.class)) {
					return !((Attribute) obj).isVirtual();
				}
				return false;
			}
		},
		XSLTEditorIcon.ATTRIBUTE, CommonMessages.Type_Attribute),
	COMMENT(Comment.class,XSLTEditorIcon.COMMENT,CommonMessages.Type_Comment),
	/**
	 * Same scheme as ATTRIBUTE: Element.class resolves here rather than to VIRTUAL_ELEMENT, and
	 * only non-virtual instances whose exact class is Element match.
	 */
	ELEMENT(
		new Detector() {
			public boolean isInstance(Object obj) {
				if (obj instanceof Class) {
					return obj.equals(Element.class);
				}
				else if (obj.getClass().equals(Element.class)) {
					return !((Element) obj).isVirtual();
				}
				return false;
			}
		}, 
		XSLTEditorIcon.ELEMENT, CommonMessages.Type_Element),
	NAMESPACE(Namespace.class,XSLTEditorIcon.NAMESPACE,CommonMessages.Type_Namespace), PROCESSING_INSTRUCTION(ProcessingInstruction.class,XSLTEditorIcon.PROCESSING_INSTRUCTION,CommonMessages.Type_ProcessingInstruction), TEXT(Text.class,XSLTEditorIcon.TEXT,CommonMessages.Type_Text), 
	/**
	 * This detector tests with instanceof rather than exact class equality, so it also accepts
	 * virtual instances of Attribute subclasses. Its label is null, so getLabel returns null for
	 * it.
	 */
	VIRTUAL_ATTRIBUTE(
		new Detector() {
			public boolean isInstance(Object obj) {
				if (obj instanceof Class) {
					return obj.equals(Attribute.class);
				}
				else if (obj instanceof Attribute) {
					return ((Attribute) obj).isVirtual();
				}
				return false;
			}
		},
		XSLTEditorIcon.VIRTUAL_ATTRIBUTE, null),
	/**
	 * Like VIRTUAL_ATTRIBUTE, this uses instanceof, so virtual instances of any Element subclass
	 * land here. Its label is null.
	 */
	VIRTUAL_ELEMENT(
		new Detector() {
			public boolean isInstance(Object obj) {
				if (obj instanceof Class) {
					return obj.equals(Element.class);
				}
				else if (obj instanceof Element) {
					return ((Element) obj).isVirtual();
				}
				return false;
			}
		},
		XSLTEditorIcon.VIRTUAL_ELEMENT, null),
	/**
	 * XSL constants use their model class as a plain id compared by exact equality, so a subclass
	 * instance does not match its parent's constant. Their labels are literal element names rather
	 * than message texts; some carry an & before one letter, and getLabel returns that text
	 * unchanged.
	 */
	XSL_ANALYZE_STRING(AnalyzeString.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:analyze-string"),
	XSL_APPLY_IMPORTS(ApplyImports.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:apply-imports"),
	XSL_APPLY_TEMPLATES(ApplyTemplates.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:apply-templates"), 
	/**
	 * Written fully qualified because the simple name Attribute already refers to the imported xml
	 * Attribute. XSL_COMMENT, XSL_ELEMENT, XSL_NAMESPACE, XSL_PROCESSING_INSTRUCTION and XSL_TEXT
	 * are qualified for the same reason.
	 */
	XSL_ATTRIBUTE(de.lanritro.xslteditor.core.model.xslt.Attribute.class,XSLTEditorIcon.XSL_ATTRIBUTE,"xsl:att&ribute"),
	XSL_ATTRIBUTE_SET(AttributeSet.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:attribute-set"),
	XSL_CALL_TEMPLATE(CallTemplate.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:call-template"),
	XSL_CHARACTER_MAP(CharacterMap.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:character-map"), 
	XSL_CHOOSE(Choose.class,XSLTEditorIcon.XSL_CHOOSE,"xsl:&choose"), 
	XSL_COMMENT(de.lanritro.xslteditor.core.model.xslt.Comment.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:comment"), 
	XSL_COPY(Copy.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:copy"), 
	XSL_COPYOF(CopyOf.class,XSLTEditorIcon.XSL_COPY_OF,"xsl:&copy-of"), 
	XSL_DOCUMENT(Document.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:document"),
	XSL_DECIMAL_FORMAT(DecimalFormat.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:decimal-format"),
	XSL_ELEMENT(de.lanritro.xslteditor.core.model.xslt.Element.class,XSLTEditorIcon.XSL_ELEMENT,"xsl:e&lement"), 
	XSL_FALLBACK(Fallback.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:fallback"),
	XSL_FOREACH(ForEach.class,XSLTEditorIcon.XSL_FOR_EACH,"xsl:&for-each"), 
	XSL_FOR_EACH_GROUP(ForEachGroup.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:for-each-group"), 
	XSL_FUNCTION(Function.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:function"), 
	XSL_IF(If.class,XSLTEditorIcon.XSL_IF,"xsl:&if"), 
	XSL_IMPORT(Import.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:import"), 
	XSL_IMPORT_SCHEMA(ImportSchema.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:import-schema"), 
	XSL_INCLUDE(Include.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:include"), 
	XSL_KEY(Key.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:key"),
	XSL_MATCHING_SUBSTRING(MatchingSubstring.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:matching-substring"), 
	XSL_MESSAGE(Message.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:message"),
	XSL_NAMESPACE(de.lanritro.xslteditor.core.model.xslt.Namespace.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:namespace"),
	XSL_NAMESPACE_ALIAS(NamespaceAlias.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:namespace-alias"),
	XSL_NEXT_MATCH(NextMatch.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:next-match"), 
	XSL_NON_MATCHING_SUBSTRING(NonMatchingSubstring.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:non-matching-substring"), 
	/**
	 * Qualified because nothing imports the model class, so an unqualified Number would name
	 * java.lang.Number here.
	 */
	XSL_NUMBER(de.lanritro.xslteditor.core.model.xslt.Number.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:number"), 
	XSL_OTHERWISE(Otherwise.class,XSLTEditorIcon.XSL_OTHERWISE,"xsl:ot&herwise"), 
	XSL_OUTPUT(Output.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:output"), 
	XSL_OUTPUT_CHARACTER(OutputCharacter.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:output-character"), 
	XSL_PARAM(Param.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:param"),
	XSL_PERFORM_SORT(PerformSort.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:perform-sort"),
	XSL_PRESERVE_SPACE(PreserveSpace.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:preserve-space"), 
	XSL_PROCESSING_INSTRUCTION(de.lanritro.xslteditor.core.model.xslt.ProcessingInstruction.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:processing-instruction"), 
	XSL_RESULT_DOCUMENT(ResultDocument.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:result-document"), 
	XSL_SEQUENCE(Sequence.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:sequence"),
	XSL_SORT(Sort.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:sort"), 
	XSL_STRIP_SPACE(StripSpace.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:strip-space"), 
	XSL_STYLESHEET(Stylesheet.class,XSLTEditorIcon.XSL_STYLESHEET,"xsl:stylesheet"), 
	XSL_TEMPLATE(Template.class,XSLTEditorIcon.XSL_TEMPLATE,"xsl:template"), 
	XSL_TEXT(de.lanritro.xslteditor.core.model.xslt.Text.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:text"), 
	XSL_TRANSFORM(Transform.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:transform"), 
	XSL_VALUEOF(ValueOf.class,XSLTEditorIcon.XSL_VALUE_OF,"xsl:&value-of"), 
	XSL_VARIABLE(Variable.class,XSLTEditorIcon.XSL_VARIABLE,"xsl:varia&ble"),
	XSL_WHEN(When.class,XSLTEditorIcon.XSL_WHEN,"xsl:&when"),
	XSL_WITH_PARAM(WithParam.class,XSLTEditorIcon.XSL_INSTRUCTION,"xsl:with-param"), 
	/**
	 * These constants use Element.class as a plain class id with message labels. Because
	 * getInstance returns the first match, any lookup they could satisfy by class is first tested
	 * by the ELEMENT and VIRTUAL_ELEMENT detectors declared above.
	 */
	CONDITION_STATE(Element.class, XSLTEditorIcon.X4, CommonMessages.Type_conditionState),
	LOG_INFO(Element.class, XSLTEditorIcon.X4, CommonMessages.Type_logInfo),
	DYNAMIC_PARAMETER(Element.class, XSLTEditorIcon.X4, CommonMessages.Type_dynamicParameter),
	NO_RESULT(Element.class, XSLTEditorIcon.X4, CommonMessages.Type_noResult),
	XSL_ELEMENTS(Element.class, XSLTEditorIcon.XSL_INSTRUCTION, CommonMessages.XSL_Element),
	X4_PLACEHOLDER(Element.class, XSLTEditorIcon.X4, CommonMessages.Type_X4Placeholder);
	
	/** Decides membership for types that cannot be matched by class alone. */
	private interface Detector {
		
		/**
		 * Receives either a Class or a model instance. Each implementation here handles the Class
		 * case first, so a Class argument is never cast to a model type.
		 */
		public boolean isInstance(Object obj);
		
	}
	
	/**
	 * Either a Class or a Detector, and getInstance branches on which one it is. It is declared as
	 * Object so that one constructor accepts both.
	 */
	private final Object id;

	private final XSLTEditorIcon icon;
	
	/**
	 * Holds either a CommonMessages text or a literal xsl element name; it is null for UNKNOWN,
	 * VIRTUAL_ATTRIBUTE and VIRTUAL_ELEMENT.
	 */
	private final String label;
	
	private Type(Object id, XSLTEditorIcon icon, String label) {
		this.id = id;
		this.icon = icon;
		this.label = label;
	}
	
	/**
	 * Returns null for UNKNOWN and the two virtual kinds, so callers that display it must handle
	 * null.
	 */
	public String getLabel() {
		return this.label;
	}
	
	/**
	 * Null only for UNKNOWN.
	 */
	public XSLTEditorIcon getIcon() {
		return this.icon;
	}
	
	/**
	 * A Class argument is compared directly; for an instance, its runtime class is used. For
	 * example, with Attribute.class, UNKNOWN's id Object.class is not equal to it, then the
	 * ATTRIBUTE detector accepts it, giving ATTRIBUTE. A null argument throws
	 * NullPointerException, since the UNKNOWN check already calls getClass on it.
	 */
	public static Type getInstance(Object instanceOrClass) {
		for (Type type : values()) {
			if (type.id instanceof Detector) {
				if (((Detector) type.id).isInstance(instanceOrClass)) {
					return type;
				}
			}
			else {
				Class<?> klass;
				if (instanceOrClass instanceof Class) {
					klass = (Class<?>) instanceOrClass;
				}
				else {
					klass = instanceOrClass.getClass();
				}
				// Exact equality only: a subclass does not match its superclass's constant.
				if (type.id.equals(klass)) {
					return type;
				}
			}
		}
		// Reached when no detector accepts the argument and no class id equals its class.
		return UNKNOWN;
	}

	/**
	 * xsltClass lists the exact classes the caller accepts for non-basic kinds. With an empty
	 * list, every result other than the five basic ones becomes ELEMENT or UNKNOWN.
	 */
	public static Type getInstance(Object instanceOrClass, Class<?>... xsltClass) {
		Class<?> klass;
		// Resolved the same way as in the lookup, so the candidates are compared against the same
		// class that produced the type.
		if (instanceOrClass instanceof Class) {
			klass = (Class<?>) instanceOrClass;
		}
		else {
			klass = instanceOrClass.getClass();
		}
		Type type = getInstance(instanceOrClass);
		switch (type) {
			// These results are returned whatever xsltClass contains.
			case UNKNOWN : case ATTRIBUTE : case ELEMENT : case VIRTUAL_ATTRIBUTE : case VIRTUAL_ELEMENT : {
				return type;
			}
			default : {
				// other types are only reported if their class is among the allowed ones
				for (Class<?> candidate : xsltClass) {
					if (klass.equals(candidate)) {
						return type;
					}
				}
				// isAssignableFrom accepts Element itself and any subclass. For example, for an If
				// instance with only Template.class listed, the lookup gives XSL_IF, and If.class
				// is not equal to Template.class. The result is then ELEMENT if If derives from
				// Element, and UNKNOWN otherwise.
				if (Element.class.isAssignableFrom(klass)) {
					return ELEMENT;
				}
				return UNKNOWN;
			}
		}
	}
	
}
