/*
 * Adds Gson adapters for the Bitbucket types. Repositories and projects are written as small JSON
 * objects and read back as null. FwScope is written as an object with "type" and "id", and read
 * from either a string or such an object. configure returns the same builder with pretty printing
 * turned on.
 */
package org.tmatesoft.framework.bitbucket.json;

import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.tmatesoft.framework.bitbucket.scheduler.FwBitbucketScope;
import org.tmatesoft.framework.scheduler.FwScope;
import org.tmatesoft.framework.scheduler.json.IFwJsonConfiguration;

public class FwBitbucketJsonCodec implements IFwJsonConfiguration {

  @Override
  public GsonBuilder configure(GsonBuilder builder) {

    // Type hierarchy adapters also cover implementations of Repository and Project. FwScope uses a
    // plain type adapter, so it matches only that exact class. nullSafe writes JSON null for null
    // values and reads JSON null as null.
    return builder
        .registerTypeHierarchyAdapter(Repository.class, new RepositoryAdapter().nullSafe())
        .registerTypeHierarchyAdapter(Project.class, new ProjectAdapter().nullSafe())
        .registerTypeAdapter(
            FwScope.class, new ScopeAdapter().nullSafe())
        .setPrettyPrinting();
  }

  /**
   * Produces {"slug":…,"name":…,"project":{"key":…,"name":…}}, with the project nested through
   * writeProject.
   */
  private static void writeRepository(JsonWriter out, Repository repository) throws IOException {
    out.beginObject();

    out.name("slug");
    out.value(repository.getSlug());
    out.name("name");
    out.value(repository.getName());

    out.name("project");
    writeProject(out, repository.getProject());

    out.endObject();
  }

  private static void writeProject(JsonWriter out, Project project) throws IOException {
    out.beginObject();

    out.name("key");
    out.value(project.getKey());
    out.name("name");
    out.value(project.getName());

    out.endObject();
  }

  private static class ScopeAdapter extends TypeAdapter<FwScope> {
    @Override
    public void write(JsonWriter out, FwScope value) throws IOException {
      out.beginObject();

      out.name("type");
      // The type is written by its enum constant name, which read parses back with
      // FwBitbucketScope.Type.valueOf.
      out.value(value.getType().name());

      out.name("id");
      out.value(value.getId());

      out.endObject();
    }

    @Override
    public FwScope read(JsonReader in) throws IOException {
      // A string form is parsed by FwScope.valueOf, using FwBitbucketScope.Type as the enum for
      // the type part.
      if (in.peek() == JsonToken.STRING) {
        return FwScope.valueOf(in.nextString(), FwBitbucketScope.Type.class);
      }

      if (in.peek() == JsonToken.BEGIN_OBJECT) {
        in.beginObject();
        // Missing fields fall back to ROOT and 0.
        FwBitbucketScope.Type type = FwBitbucketScope.Type.ROOT;
        int id = 0;
        while (in.peek() != JsonToken.END_OBJECT) {
          String name = in.nextName();
          // A known key whose value has an unexpected token type is skipped like an unknown key.
          // For example, {"id":"7"} yields id 0, because the value is a string and not a number.
          if ("type".equals(name) && in.peek() == JsonToken.STRING) {
            type = FwBitbucketScope.Type.valueOf(in.nextString());
            continue;
          }

          if ("id".equals(name) && in.peek() == JsonToken.NUMBER) {
            id = in.nextInt();
            continue;
          }

          in.skipValue();
        }
        in.endObject();

        return new FwScope(type, id);
      }

      // Any token other than a string or an object start gives null.
      return null;
    }
  }

  private static class RepositoryAdapter extends TypeAdapter<Repository> {
    @Override
    public void write(JsonWriter out, Repository repository) throws IOException {
      writeRepository(out, repository);
    }

    /**
     * read always returns null, so Repository values only serialize.
     */
    @Override
    public Repository read(JsonReader in) {
      return null;
    }
  }

  private static class ProjectAdapter extends TypeAdapter<Project> {
    @Override
    public void write(JsonWriter out, Project project) throws IOException {
      writeProject(out, project);
    }

    @Override
    public Project read(JsonReader in) {
      // read always returns null, so Project values only serialize.
      return null;
    }
  }

}
