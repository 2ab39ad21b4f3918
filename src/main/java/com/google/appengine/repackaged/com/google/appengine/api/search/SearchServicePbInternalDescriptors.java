/*
 * Builds the protocol buffer file descriptor for the search service schema once, when the class is
 * first initialized, and publishes it through a static field. A static block holds the serialized
 * schema as string chunks. It passes them, together with the name of a class that supplies the
 * document schema dependency, to the protobuf runtime's builder. The builder parses and links
 * them, then hands the finished descriptor back through a callback that stores it. Code needing
 * message or service descriptors reads the field, and that read first runs the static block.
 */
package com.google.appengine.repackaged.com.google.appengine.api.search;

import com.google.appengine.repackaged.com.google.protobuf.Descriptors;
import com.google.appengine.repackaged.com.google.protobuf.ExtensionRegistry;

/**
 * Holder class with no instance members; its only job is to run the static initializer and keep
 * the resulting descriptor.
 */
public final class SearchServicePbInternalDescriptors {
  /**
   * Assigned only inside the assigner callback below, during static initialization. Reading it
   * from another class triggers that initialization first, so outside readers get the built
   * descriptor rather than null. It is public and not final, so any code can overwrite it; other
   * descriptors looked up through it would then come from whatever was stored.
   */
  public static Descriptors.FileDescriptor descriptor;
  static {
    // Serialized descriptor bytes written as escaped Java string literals. They are split across
    // several array elements because a single string constant in a class file is limited to 65535
    // encoded bytes. The runtime joins the elements in array order before parsing, so the order of
    // elements and every escape must stay exactly as is. Changing any byte here corrupts the
    // encoded schema and makes class initialization fail.
    final String[] descriptorData = {
      "\n*apphosting/api/search/search_service" +
      ".proto\022\napphosting\032\"storage/onestore/v3" +
      "/document.proto\"\250\001\n\022SearchServiceError\"" +
      "\221\001\n\tErrorCode\022\006\n\002OK\020\000\022\023\n\017INVALID_REQUEST" +
      "\020\001\022\023\n\017TRANSIENT_ERROR\020\002\022\022\n\016INTERNAL_ERRO" +
      "R\020\003\022\025\n\021PERMISSION_DENIED\020\004\022\013\n\007TIMEOUT\020\005\022" +
      "\032\n\026CONCURRENT_TRANSACTION\020\006\"]\n\rRequestSt" +
      "atus\0226\n\004code\030\001 \002(\0162(.apphosting.SearchSe" +
      "rviceError.ErrorCode\022\024\n\ferror_detail\030\002 \001" +
      "(\t\"\370\002\n\tIndexSpec\022\014\n\004name\030\001 \002(\t\022D\n\013consis" +
      "tenc",
      "y\030\002 \001(\0162!.apphosting.IndexSpec.Consistency:\014PER" +
      "_DOCUMENT\022\021\n\tnamespace\030\003 \001(\t\022\017\n\007version" +
      "\030\004 \001(\005\0224\n\006source\030\005 \001(\0162\034.apphosting.Inde" +
      "xSpec.Source:\006SEARCH\0222\n\004mode\030\006 \001(\0162\032.apph" +
      "osting.IndexSpec.Mode:\010PRIORITY\"+\n\013Consi" +
      "stency\022\n\n\006GLOBAL\020\000\022\020\n\014PER_DOCUMENT\020\001\"6\n\006S" +
      "ource\022\n\n\006SEARCH\020\000\022\r\n\tDATASTORE\020\001\022\021\n\rCLOUD" +
      "_STORAGE\020\002\"$\n\004Mode\022\014\n\010PRIORITY\020\000\022\016\n\nBACK" +
      "GROUND\020\001\"j\n\rIndexMetadata\022)\n\nindex_spec\030" +
      "\001 \002(\0132\025.apphosting.IndexSpec\022.\n",
      "\005field\030\002 \003" +
      "(\0132\037.storage_onestore_v3.FieldTypes\"\367\001\n\023I" +
      "ndexDocumentParams\022/\n\010document\030\001 \003(\0132\035.s" +
      "torage_onestore_v3.Document\022O\n\tfreshness" +
      "\030\002 \001(\0162).apphosting.IndexDocumentParams." +
      "Freshness:\rSYNCHRONOUSLYB\002\030\001\022)\n\nindex_sp" +
      "ec\030\003 \002(\0132\025.apphosting.IndexSpec\"3\n\tFresh" +
      "ness\022\021\n\rSYNCHRONOUSLY\020\000\022\023\n\017WHEN_CONVENIEN" +
      "T\020\001\"W\n\024IndexDocumentRequest\022/\n\006params\030\001 \002" +
      "(\0132\037.apphosting.IndexDocumentParams\022\016\n\006a" +
      "pp_id\030\003 \001(\f\"R\n\025IndexDocumen",
      "tResponse\022)\n\006s" +
      "tatus\030\001 \003(\0132\031.apphosting.RequestStatus\022\016\n" +
      "\006doc_id\030\002 \003(\t\"Q\n\024DeleteDocumentParams\022\016\n\006" +
      "doc_id\030\001 \003(\t\022)\n\nindex_spec\030\002 \002(\0132\025.appho" +
      "sting.IndexSpec\"Y\n\025DeleteDocumentRequest" +
      "\0220\n\006params\030\001 \002(\0132 .apphosting.DeleteDocum" +
      "entParams\022\016\n\006app_id\030\003 \001(\f\"C\n\026DeleteDocum" +
      "entResponse\022)\n\006status\030\001 \003(\0132\031.apphosting" +
      ".RequestStatus\"\236\001\n\023ListDocumentsParams\022)\n" +
      "\nindex_spec\030\001 \002(\0132\025.apphosting.IndexSpec\022" +
      "\024\n\fstart_doc_id\030\002 \001(\t",
      "\022\037\n\021include_start_do" +
      "c\030\003 \001(\010:\004true\022\022\n\005limit\030\004 \001(\005:\003100\022\021\n\tkeys" +
      "_only\030\005 \001(\010\"W\n\024ListDocumentsRequest\022/\n\006pa" +
      "rams\030\001 \002(\0132\037.apphosting.ListDocumentsParam" +
      "s\022\016\n\006app_id\030\002 \001(\f\"s\n\025ListDocumentsResponse" +
      "\022)\n\006status\030\001 \002(\0132\031.apphosting.RequestStatu" +
      "s\022/\n\010document\030\002 \003(\0132\035.storage_onestore_v3" +
      ".Document\"\355\001\n\021ListIndexesParams\022\024\n\ffetch_" +
      "schema\030\001 \001(\010\022\021\n\005limit\030\002 \001(\005:\00220\022\021\n\tnamesp" +
      "ace\030\003 \001(\t\022\030\n\020start_index_name\030\004 \001(\t\022!\n\023in" +
      "clude_st",
      "art_index\030\005 \001(\010:\004true\022\031\n\021index_n" +
      "ame_prefix\030\006 \001(\t\022\016\n\006offset\030\007 \001(\005\0224\n\006sourc" +
      "e\030\010 \001(\0162\034.apphosting.IndexSpec.Source:\006SE" +
      "ARCH\"S\n\022ListIndexesRequest\022-\n\006params\030\001 \002(" +
      "\0132\035.apphosting.ListIndexesParams\022\016\n\006app_i" +
      "d\030\003 \001(\f\"s\n\023ListIndexesResponse\022)\n\006status\030" +
      "\001 \002(\0132\031.apphosting.RequestStatus\0221\n\016index" +
      "_metadata\030\002 \003(\0132\031.apphosting.IndexMetadat" +
      "a\"u\n\022DeleteSchemaParams\0224\n\006source\030\001 \001(\0162\034" +
      ".apphosting.IndexSpec.Source:\006SEARCH\022)\n\n",
      "index_spec\030\002 \003(\0132\025.apphosting.IndexSpec\"U" +
      "\n\023DeleteSchemaRequest\022.\n\006params\030\001 \002(\0132\036.a" +
      "pphosting.DeleteSchemaParams\022\016\n\006app_id\030\003" +
      " \001(\f\"A\n\024DeleteSchemaResponse\022)\n\006status\030\001 " +
      "\003(\0132\031.apphosting.RequestStatus\"}\n\010SortSpe" +
      "c\022\027\n\017sort_expression\030\001 \002(\t\022\035\n\017sort_desce" +
      "nding\030\002 \001(\010:\004true\022\032\n\022default_value_text\030\004" +
      " \001(\t\022\035\n\025default_value_numeric\030\005 \001(\001\"\267\001\n\nS" +
      "corerSpec\022;\n\006scorer\030\001 \001(\0162\035.apphosting.S" +
      "corerSpec.Scorer:\014MATCH_SCORER\022\023\n\005",
      "limit\030" +
      "\002 \001(\005:\0041000\022\037\n\027match_scorer_parameters\030\t " +
      "\001(\t\"6\n\006Scorer\022\032\n\026RESCORING_MATCH_SCORER\020\000" +
      "\022\020\n\014MATCH_SCORER\020\002\"\177\n\tFieldSpec\022\014\n\004name\030" +
      "\001 \003(\t\0224\n\nexpression\030\002 \003(\n2 .apphosting.Fi" +
      "eldSpec.Expression\032.\n\nExpression\022\014\n\004name" +
      "\030\003 \002(\t\022\022\n\nexpression\030\004 \002(\t\"\217\004\n\014SearchPara" +
      "ms\022)\n\nindex_spec\030\001 \002(\0132\025.apphosting.Index" +
      "Spec\022\r\n\005query\030\002 \002(\t\022\016\n\006cursor\030\004 \001(\t\022\016\n\006of" +
      "fset\030\013 \001(\005\022>\n\013cursor_type\030\005 \001(\0162#.apphos" +
      "ting.SearchParams.CursorType",
      ":\004NONE\022\021\n\005li" +
      "mit\030\006 \001(\005:\00220\022\036\n\026matched_count_accuracy\030\007" +
      " \001(\005\022\'\n\tsort_spec\030\010 \003(\0132\024.apphosting.Sort" +
      "Spec\022+\n\013scorer_spec\030\t \001(\0132\026.apphosting.Sc" +
      "orerSpec\022)\n\nfield_spec\030\n \001(\0132\025.apphosting" +
      ".FieldSpec\022\021\n\tkeys_only\030\014 \001(\010\022B\n\014parsing_" +
      "mode\030\r \001(\0162$.apphosting.SearchParams.Pars" +
      "ingMode:\006STRICT\"2\n\nCursorType\022\010\n\004NONE\020\000\022\n" +
      "\n\006SINGLE\020\001\022\016\n\nPER_RESULT\020\002\"&\n\013ParsingMode" +
      "\022\n\n\006STRICT\020\000\022\013\n\007RELAXED\020\001\"I\n\rSearchReques" +
      "t\022(\n\006params\030\001 \002(\0132\030",
      ".apphosting.SearchPara" +
      "ms\022\016\n\006app_id\030\003 \001(\f\"\216\001\n\014SearchResult\022/\n\010do" +
      "cument\030\001 \002(\0132\035.storage_onestore_v3.Docume" +
      "nt\022.\n\nexpression\030\004 \003(\0132\032.storage_onestore" +
      "_v3.Field\022\r\n\005score\030\002 \003(\001\022\016\n\006cursor\030\003 \001(\t" +
      "\"\224\001\n\016SearchResponse\022(\n\006result\030\001 \003(\0132\030.apphosting.SearchResult\022\025\n\rmatched_cou" +
      "nt\030\002 \002(\003\022)\n\006status\030\003 \002(\0132\031.apphosting.Req" +
      "uestStatus\022\016\n\006cursor\030\004 \001(\t*\006\010\350\007\020\220N2\204\004\n\rSe" +
      "archService\022V\n\rIndexDocument\022 .apphosti" +
      "ng.IndexDocumentRe",
      "quest\032!.apphosting.Inde" +
      "xDocumentResponse\"\000\022Y\n\016DeleteDocument\022!." +
      "apphosting.DeleteDocumentRequest\032\".apphos" +
      "ting.DeleteDocumentResponse\"\000\022V\n\rListDoc" +
      "uments\022 .apphosting.ListDocumentsRequest" +
      "\032!.apphosting.ListDocumentsResponse\"\000\022P\n" +
      "\013ListIndexes\022\036.apphosting.ListIndexesReq" +
      "uest\032\037.apphosting.ListIndexesResponse\"\000\022A" +
      "\n\006Search\022\031.apphosting.SearchRequest\032\032.app" +
      "hosting.SearchResponse\"\000\022S\n\014DeleteSchema" +
      "\022\037.apphosting.",
      "DeleteSchemaRequest\032 .apph" +
      "osting.DeleteSchemaResponse\"\000B8\n\037com.goog" +
      "le.appengine.api.search\020\001 \001(\002B\017SearchSer" +
      "vicePb"
    };
    // Callback the builder invokes once the descriptor has been parsed and linked against its
    // dependencies. This is the only route by which the finished descriptor reaches the static
    // field.
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
        new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
          // Receives the fully built root descriptor. The return value tells the builder whether
          // to re-parse custom options with an extension registry.
          public ExtensionRegistry assignDescriptors(
               Descriptors.FileDescriptor root) {
            // Must happen inside the callback, because the builder creates the descriptor
            // internally and does not return it to the caller.
            descriptor = root;
            // Null means no extension registry is supplied, so the builder does no second pass
            // over option extensions.
            return null;
          }
        };
    // Parses the joined bytes into a descriptor and resolves its one import. The two arrays after
    // the class argument pair up by index: the named dependency class is looked up by reflection
    // and its descriptor is taken for the import listed at the same position. If parsing or
    // validation fails, the builder throws IllegalArgumentException. Because this runs in a static
    // initializer, the first user of the class sees that as ExceptionInInitializerError, and the
    // class stays unusable afterwards.
    Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        SearchServicePbInternalDescriptors.class,
        new String[] {
"com.google.apphosting.api.search.DocumentPbInternalDescriptors" },
        new String[] {
"storage/onestore/v3/document.proto" }, assigner);
  }

  // @@protoc_insertion_point(outer_class_scope)
}
