/*
 * Creates two cluster topics named after the plugin key, one carrying job records and one carrying
 * files messages. Both are built once in the constructor, and the getters always return those same
 * Topic objects. Each topic is therefore shared by every component that asks for it.
 */
package org.tmatesoft.framework.bitbucket.app;

import com.atlassian.bitbucket.topic.Topic;
import com.atlassian.bitbucket.topic.TopicService;
import com.atlassian.bitbucket.topic.TopicSettings;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tmatesoft.framework.bitbucket.job.GxBitbucketJobRecord;
import org.tmatesoft.framework.bitbucket.support.GxBitbucketFilesMessage;

@Component
public class GxBitbucketTopicService {

  private final Topic<GxBitbucketJobRecord> jobsTopic;
  private final Topic<GxBitbucketFilesMessage> supportZipTopic;

  @Autowired
  public GxBitbucketTopicService(GxBitbucketAppInfo appInfo, @ComponentImport TopicService topicService) {
    // Names are the plugin key plus a suffix, e.g. key:job-records, so each app gets its own
    // topics. The null cast only fixes the builder's type parameter. Pending-message deduplication
    // is switched off for both topics.
    this.jobsTopic = topicService.getTopic(appInfo.getQualifiedName() + ":job-records",
                                           TopicSettings.builder((Class<GxBitbucketJobRecord>) null).dedupePendingMessages(false).build());
    this.supportZipTopic = topicService.getTopic(appInfo.getQualifiedName() + ":files-messages",
                                                 TopicSettings.builder((Class<GxBitbucketFilesMessage>) null).dedupePendingMessages(false).build());
  }

  public Topic<GxBitbucketJobRecord> getJobsTopic() {
    return jobsTopic;
  }

  public Topic<GxBitbucketFilesMessage> getSupportZipTopic() {
    return supportZipTopic;
  }
}
