#!/usr/bin/env bash
# Stand-in for Amazon S3: S3Mock (com.adobe.testing:s3mock, copied into target/ by `mvn package`),
# serving plain HTTP at the port given (9090 by default). Point the program at it with
# AWS_ENDPOINT_URL_S3=http://127.0.0.1:PORT. The tests start it through this script too.
cd "$(dirname "$0")/.." && exec java -jar target/s3mock.jar --http.port="${1:-9090}" --server.port=0
