// Stand-in for Google Firestore, which can't be reached from here: a small in-memory server on
// gRPC that answers the three calls the connectors' Firestore client makes. The client comes here
// when FIRESTORE_EMULATOR_HOST=localhost:PORT is set.
// Start: java -cp ... stubs.FirestoreServer PORT [DOCUMENTS.json]
// The JSON file maps collection names to documents by id, each a map of top-level fields.
package stubs;

import com.google.firestore.v1.BatchGetDocumentsRequest;
import com.google.firestore.v1.BatchGetDocumentsResponse;
import com.google.firestore.v1.CommitRequest;
import com.google.firestore.v1.CommitResponse;
import com.google.firestore.v1.Document;
import com.google.firestore.v1.FirestoreGrpc;
import com.google.firestore.v1.Precondition;
import com.google.firestore.v1.RunQueryRequest;
import com.google.firestore.v1.RunQueryResponse;
import com.google.firestore.v1.StructuredQuery;
import com.google.firestore.v1.Value;
import com.google.firestore.v1.Write;
import com.google.firestore.v1.WriteResult;
import com.google.protobuf.Timestamp;
import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class FirestoreServer extends FirestoreGrpc.FirestoreImplBase {

    private static final String DOCUMENTS = "/documents";

    /** The documents by their path below the database root ("messages/ID"), in name order. */
    private Map<String, Document> documents = new TreeMap<String, Document>();

    public static void main(String[] args) throws Exception {
        Server server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("Firestore stand-in listening on port " + server.getPort());
        server.awaitTermination();
    }

    /**
     * Starts a server on the port (0 takes a free one) holding the documents of the file, if any.
     */
    public static Server start(int port, String documentsFile) throws IOException {
        FirestoreServer service = new FirestoreServer();
        if (documentsFile != null) {
            JSONObject collections = new JSONObject(new String(Files.readAllBytes(Paths.get(documentsFile)), "UTF-8"));
            Timestamp now = now();
            for (String collection : collections.keySet()) {
                JSONObject byId = collections.getJSONObject(collection);
                for (String id : byId.keySet()) {
                    JSONObject fields = byId.getJSONObject(id);
                    Document.Builder document = Document.newBuilder().setCreateTime(now).setUpdateTime(now);
                    for (String field : fields.keySet()) {
                        document.putFields(field, value(fields.get(field)));
                    }
                    service.documents.put(collection + "/" + id, document.build());
                }
            }
        }
        return ServerBuilder.forPort(port).addService(service).build().start();
    }

    @Override
    public synchronized void commit(CommitRequest request, StreamObserver<CommitResponse> responseObserver) {
        Timestamp now = now();
        // The writes apply together or not at all.
        Map<String, Document> after = new TreeMap<String, Document>(documents);
        CommitResponse.Builder response = CommitResponse.newBuilder().setCommitTime(now);
        for (Write write : request.getWritesList()) {
            String name = write.hasUpdate() ? write.getUpdate().getName() : write.getDelete();
            String path = path(name);
            Document old = after.get(path);
            Precondition precondition = write.getCurrentDocument();
            // Only the exists precondition is checked here; an update_time precondition is
            // ignored, while Firestore fails the write when the document was last updated at
            // another time.
            if (precondition.hasExists() && precondition.getExists() != (old != null)) {
                Status status = old == null ? Status.NOT_FOUND.withDescription("No document to update: " + name)
                        : Status.ALREADY_EXISTS.withDescription("Document already exists: " + name);
                responseObserver.onError(status.asRuntimeException());
                return;
            }
            if (write.getOperationCase() == Write.OperationCase.DELETE) {
                after.remove(path);
                response.addWriteResults(WriteResult.getDefaultInstance());
            } else if (write.hasUpdate() && write.getUpdateTransformsCount() == 0) {
                Document.Builder document = Document.newBuilder()
                        .setCreateTime(old == null ? now : old.getCreateTime()).setUpdateTime(now);
                if (write.hasUpdateMask()) {
                    // Only the masked fields change: each takes its new value, or goes when the write has none.
                    if (old != null) {
                        document.putAllFields(old.getFieldsMap());
                    }
                    // Mask paths are used as top-level field names here, so a dotted path such as
                    // a.b is one field, whereas Firestore reads it as field b inside map a.
                    for (String field : write.getUpdateMask().getFieldPathsList()) {
                        if (write.getUpdate().containsFields(field)) {
                            document.putFields(field, write.getUpdate().getFieldsOrThrow(field));
                        } else {
                            document.removeFields(field);
                        }
                    }
                } else {
                    document.putAllFields(write.getUpdate().getFieldsMap());
                }
                after.put(path, document.build());
                response.addWriteResults(WriteResult.newBuilder().setUpdateTime(now));
            } else {
                // Writes that carry field transforms are refused here as UNIMPLEMENTED, whereas
                // Firestore applies transforms such as a server timestamp.
                responseObserver.onError(Status.UNIMPLEMENTED.withDescription("Transforms").asRuntimeException());
                return;
            }
        }
        documents = after;
        responseObserver.onNext(response.build());
        responseObserver.onCompleted();
    }

    @Override
    public synchronized void batchGetDocuments(BatchGetDocumentsRequest request,
            StreamObserver<BatchGetDocumentsResponse> responseObserver) {
        for (String name : request.getDocumentsList()) {
            Document document = documents.get(path(name));
            BatchGetDocumentsResponse.Builder response = BatchGetDocumentsResponse.newBuilder().setReadTime(now());
            if (document == null) {
                response.setMissing(name);
            } else {
                response.setFound(document.toBuilder().setName(name));
            }
            responseObserver.onNext(response.build());
        }
        responseObserver.onCompleted();
    }

    @Override
    public synchronized void runQuery(RunQueryRequest request, StreamObserver<RunQueryResponse> responseObserver) {
        StructuredQuery query = request.getStructuredQuery();
        // Only a query on one collection with an optional where is served; orderBy, limit, offset,
        // cursors, select and collection-group queries get UNIMPLEMENTED here, though Firestore
        // supports them.
        if (query.getFromCount() != 1 || query.getFrom(0).getAllDescendants()
                || !query.toBuilder().clearFrom().clearWhere().build().equals(StructuredQuery.getDefaultInstance())) {
            responseObserver.onError(Status.UNIMPLEMENTED.withDescription("Only from and where").asRuntimeException());
            return;
        }
        String parent = request.getParent();
        String root = parent.substring(0, parent.indexOf(DOCUMENTS) + DOCUMENTS.length());
        String parentPath = path(parent);
        String prefix = (parentPath.isEmpty() ? "" : parentPath + "/") + query.getFrom(0).getCollectionId() + "/";
        Timestamp now = now();
        int found = 0;
        try {
            for (Map.Entry<String, Document> entry : documents.entrySet()) {
                String path = entry.getKey();
                if (path.startsWith(prefix) && path.indexOf('/', prefix.length()) < 0
                        && matches(entry.getValue(), query.getWhere())) {
                    Document document = entry.getValue().toBuilder().setName(root + "/" + path).build();
                    responseObserver.onNext(RunQueryResponse.newBuilder().setDocument(document).setReadTime(now).build());
                    found++;
                }
            }
        } catch (StatusRuntimeException e) {
            responseObserver.onError(e);
            return;
        }
        if (found == 0) {
            responseObserver.onNext(RunQueryResponse.newBuilder().setReadTime(now).build());
        }
        responseObserver.onCompleted();
    }

    private static boolean matches(Document document, StructuredQuery.Filter filter) {
        switch (filter.getFilterTypeCase()) {
            case FILTERTYPE_NOT_SET:
                return true;
            case COMPOSITE_FILTER:
                if (filter.getCompositeFilter().getOp() != StructuredQuery.CompositeFilter.Operator.AND) {
                    break;
                }
                for (StructuredQuery.Filter part : filter.getCompositeFilter().getFiltersList()) {
                    if (!matches(document, part)) {
                        return false;
                    }
                }
                return true;
            case FIELD_FILTER:
                StructuredQuery.FieldFilter fieldFilter = filter.getFieldFilter();
                Value value = document.getFieldsMap().get(fieldFilter.getField().getFieldPath());
                Integer order = value == null ? null : compare(value, fieldFilter.getValue());
                // Only =, >= and <= are evaluated, and composite filters only with AND; <, >, !=,
                // in, array-contains, OR and null tests throw UNIMPLEMENTED here, though Firestore
                // supports them.
                switch (fieldFilter.getOp()) {
                    case EQUAL:
                        return order != null && order == 0;
                    case GREATER_THAN_OR_EQUAL:
                        return order != null && order >= 0;
                    case LESS_THAN_OR_EQUAL:
                        return order != null && order <= 0;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        throw Status.UNIMPLEMENTED.withDescription("Filter " + filter).asRuntimeException();
    }

    /** Orders two values as a query compares them; null when their kinds don't compare. */
    private static Integer compare(Value a, Value b) {
        Value.ValueTypeCase kind = a.getValueTypeCase();
        if (kind == Value.ValueTypeCase.INTEGER_VALUE && b.getValueTypeCase() == kind) {
            return Long.compare(a.getIntegerValue(), b.getIntegerValue());
        }
        if (isNumber(a) && isNumber(b)) {
            return Double.compare(number(a), number(b));
        }
        if (b.getValueTypeCase() != kind) {
            return null;
        }
        switch (kind) {
            case STRING_VALUE:
                return Integer.signum(a.getStringValue().compareTo(b.getStringValue()));
            case BOOLEAN_VALUE:
                return Boolean.compare(a.getBooleanValue(), b.getBooleanValue());
            default:
                // Kinds other than numbers, strings and booleans only compare as equal or not
                // here, so a range filter on a timestamp matches only an equal value, while
                // Firestore orders timestamps.
                return a.equals(b) ? 0 : null;
        }
    }

    private static boolean isNumber(Value value) {
        return value.hasIntegerValue() || value.hasDoubleValue();
    }

    private static double number(Value value) {
        return value.hasIntegerValue() ? value.getIntegerValue() : value.getDoubleValue();
    }

    private static Value value(Object json) {
        Value.Builder value = Value.newBuilder();
        if (json instanceof String) {
            return value.setStringValue((String) json).build();
        } else if (json instanceof Boolean) {
            return value.setBooleanValue((Boolean) json).build();
        } else if (json instanceof Integer || json instanceof Long) {
            return value.setIntegerValue(((Number) json).longValue()).build();
        } else if (json instanceof Number) {
            return value.setDoubleValue(((Number) json).doubleValue()).build();
        }
        throw new IllegalArgumentException("Unsupported value: " + json);
    }

    /** The path below the database root: "projects/p/databases/d/documents/a/b" gives "a/b". */
    private static String path(String name) {
        String path = name.substring(name.indexOf(DOCUMENTS) + DOCUMENTS.length());
        return path.startsWith("/") ? path.substring(1) : path;
    }

    private static Timestamp now() {
        Instant now = Instant.now();
        return Timestamp.newBuilder().setSeconds(now.getEpochSecond()).setNanos(now.getNano()).build();
    }
}
