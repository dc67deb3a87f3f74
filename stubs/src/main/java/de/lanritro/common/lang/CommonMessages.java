// Stand-in for the maker's common library (not available): the texts of its message bundle.
package de.lanritro.common.lang;

import org.eclipse.osgi.util.NLS;

/**
 * Stands in for the message class of the maker's common library, which is not available. Each
 * field holds the text of the key of the same name in messages.properties.
 */
public class CommonMessages extends NLS {
	private static final String BUNDLE_NAME = "de.lanritro.common.lang.messages"; //$NON-NLS-1$

	public static String AbstractEditDialog_Unexpected;
	public static String AddAttribute_Add_Attribute;
	public static String AddComment_Add_Comment;
	public static String AddElement_Add_Element;
	public static String AddNamespace_Add_Namespace;
	public static String AddParentElement_AddParent;
	public static String AddParentElement_AddParentMessage;
	public static String AddProcessingInstruction_Add_Processing_Instruction;
	public static String AddText_Add_Text;
	public static String AssignSchemaMenu_Message;
	public static String AssignSchemaMenu_Title;
	public static String AssignSchema_io_not_supported_message;
	public static String AssignSchema_io_not_supported_title;
	public static String Assign_New_Schema;
	public static String AttributeEditDialog_EmptyErrorMessage;
	public static String AttributeEditDialog_Name;
	public static String AttributeEditDialog_Value;
	public static String AttributeValidator_ElementContainsAttributeErrorMessage;
	public static String AttributeValidator_EmptyAttribute;
	public static String AttributeValidator_IntAttrErrorMessage;
	public static String CharactersEditDialog_Wrap_as_CDATA;
	public static String Clipboard_Copy_Title;
	public static String Clipboard_Cut_Title;
	public static String Clipboard_ErrorMessage;
	public static String Clipboard_InvalidTargetNode_ErrorMessage;
	public static String Clipboard_Paste_Title;
	public static String Clipboard_SelectedStylesheet_ErrorMessage;
	public static String Constants_AssignSchema;
	public static String Constants_RemoveSchema;
	public static String CopySelection_Above_Title;
	public static String CopySelection_Below_Title;
	public static String CopySelection_InvalidSelection_Message;
	public static String CreateCopyOf_CopyNode;
	public static String CreateForEach_CreateForEach;
	public static String CreateValueOf_MapValue;
	public static String CreateValueOf_RuntimeException;
	public static String DeclareNamespace_DeclareNamespace;
	public static String DeleteNode_DeleteNode;
	public static String DeleteNodes_DeleteSelectedNodes;
	public static String Dialog_Add;
	public static String Dialog_InvalidXSLAttributeName;
	public static String Dialog_InvalidXSLElementName;
	public static String Dialog_InvalidXSLVariableName;
	public static String DocumentNavigator_IOException;
	public static String DocumentNavigator_MalformedURLException;
	public static String DocumentNavigator_XMLStreamException;
	public static String DocumentProvider_error_out_of_sync;
	public static String DocumentProvider_task_saving;
	public static String EditAD_Edit_Attribute;
	public static String EditAD_Edit_Comment;
	public static String EditAD_Edit_Namespace;
	public static String EditAD_Edit_Processing_Instruction;
	public static String EditAD_Edit_Text;
	public static String EditXPath_EditXPath;
	public static String Edit_AddHere;
	public static String Edit_Edit;
	public static String Edit_EditXPath;
	public static String Edit_Rename;
	public static String ElementValidator_EmptyElement;
	public static String Element_DuplicateAttribute;
	public static String Element_DuplicateNamespace;
	public static String Element_NoSuchAttribute;
	public static String Element_NoSuchChild;
	public static String Element_NoSuchNamespace;
	public static String ExpandCollapse_Collapse;
	public static String ExpandCollapse_Expand;
	public static String ExpandSelection;
	public static String General_No;
	public static String General_Unsupported_Root;
	public static String General_Yes;
	public static String IgnoredNode_IgnoredNode;
	public static String InsertNode_InsertNode;
	public static String LineViewer_NodeIsNull;
	public static String LineViewer_SourceItemIsNull;
	public static String LineViewer_TargetItemIsNull;
	public static String Marker_warning;
	public static String MissinNamespaceTitle;
	public static String MissingNamespaceErrorMessage;
	public static String Missing_Source_Schema;
	public static String Missing_Stylesheet_Schema;
	public static String MoveDown_MoveDown;
	public static String MoveNode_MoveNode;
	public static String MoveNodes_MoveNodes;
	public static String MoveUp_InvalidSelectionForThisAction;
	public static String MoveUp_MoveUp;
	public static String Move_internal_Attribute_For_Element;
	public static String NamespaceEditDialog_EmptyErrorMessage;
	public static String NamespaceEditDialog_Prefix;
	public static String NamespaceEditDialog_URI;
	public static String NamespaceValidator_EmptyNamespace;
	public static String ProcessingInstructionValidator_EmptyPI;
	public static String PullUpNodes;
	public static String Pull_Up_Selection_Error_Message;
	public static String RealizeNode_RealizeNode;
	public static String RealizeNodes;
	public static String RenameAD_Rename_XSLAttribute;
	public static String Rename_Element;
	public static String Rename_XSLElement;
	public static String ReplaceNode_ReplaceNode;
	public static String SchemaRootSelectionDialog_SelectRootElement;
	public static String SelectionStatusValidator_ProjectOrFolderSelectedError;
	public static String SelectionStatusValidator_SelectedFileIsNotValid;
	public static String SetSchema_AssignSchema;
	public static String SetSchema_RemoveSchema;
	public static String SourceTreeLabelProviderXSDType0;
	public static String StringParser_Exception1;
	public static String StringParser_Exception2;
	public static String Type_Attribute;
	public static String Type_Comment;
	public static String Type_Element;
	public static String Type_Namespace;
	public static String Type_ProcessingInstruction;
	public static String Type_Text;
	public static String Type_X4Placeholder;
	public static String Type_conditionState;
	public static String Type_dynamicParameter;
	public static String Type_logInfo;
	public static String Type_noResult;
	public static String VariableValidator_ElementContainsVAriableErrorMessage;
	public static String Variable_empty_value;
	public static String Variable_warning;
	public static String WrapNode_WrapNode;
	public static String XPathValidator_EmptyXPathExpression;
	public static String XPathValidator_InvalidXPath;
	public static String XSLAttributeEditDialog_EmptyErrorMessage;
	public static String XSLAttributeEditDialog_Name;
	public static String XSLAttributeEditDialog_Namespace;
	public static String XSLElementEditDialog_EmptyErrorMessage;
	public static String XSLElementEditDialog_Name;
	public static String XSLElementEditDialog_Namespace;
	public static String XSLElement_Add_XSLElement;
	public static String XSLTDocumentProvider_LoadingXSLTStylesheet;
	public static String XSLTEditorMultiPage_error_in_editing_xsl;
	public static String XSLTEditorMultiPage_nested_error_message;
	public static String XSLTEditorMultiPage_nested_errors;
	public static String XSLTEditorMultiPage_save_document_error;
	public static String XSLTEditorMultiPage_save_document_error_dot;
	public static String XSLTEditorMultiPage_xsl_error;
	public static String XSLTEditor_load_xslt;
	public static String XSLTEditor_nested_error_message;
	public static String XSLTEditor_save_document_error;
	public static String XSLVariable_Add_XSLVariable;
	public static String XSL_Element;
	public static String XSLattribute_Add_XSLAttribute;

	static {
		NLS.initializeMessages(BUNDLE_NAME, CommonMessages.class);
	}

	private CommonMessages() {
	}
}
